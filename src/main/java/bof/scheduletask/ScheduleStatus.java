/*
 * States a schedule can hold; logs and imports record them by value.
 */
package bof.scheduletask;

/**
 *    调度任务的各种状态
 *
 */

public enum ScheduleStatus {
	
	ACTIVE,
	DEACTIVE,
	RUNNING,
	RETRY,
	SUCCESS, 
	HANG
	
}
