/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

/**
 * A resource that is stored by a DAO of its own module.
 */
public interface IEditableResource extends IResource {
}
