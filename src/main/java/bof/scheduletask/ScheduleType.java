/*
 * Kinds of schedule trigger; TIME is the only constant.
 */
package bof.scheduletask;

public enum ScheduleType {
	TIME
}
