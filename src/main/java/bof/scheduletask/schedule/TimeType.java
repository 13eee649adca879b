/*
 * Values of a time schedule's timeType, stored and parsed by constant name.
 */
package bof.scheduletask.schedule;

public enum TimeType {
	ONCE,HOUR,DAY,WEEK,MONTH
}
