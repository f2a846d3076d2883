/*
 * Names every state a task can be in, one constant each.
 */
package omd.android.db.tasks;

public enum TaskState {
  planned,
  onTheWay,
  backToPlanner,
  onSite,
  signed,
  closed,
  canceled,
  deleted,
  onTheWayRevoked,
  paused
}
