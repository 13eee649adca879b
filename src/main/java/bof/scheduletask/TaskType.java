/*
 * Lists the three task kinds: SELFDEFINE, FILLDATA and EXPORTREPORT.
 */
package bof.scheduletask;

public enum TaskType {
	SELFDEFINE,FILLDATA,EXPORTREPORT
}
