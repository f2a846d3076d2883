/*
 * Event passed to RefreshListener.refreshed that carries its source, a list of class strings and
 * an elapsed time. The constructor routes both values through the setters, which keep the given
 * list reference without copying it.
 */
package omd.android.events;

import java.util.EventObject;
import java.util.List;

public class RefreshEvent extends EventObject {
	private static final long serialVersionUID = -441304294567898279L;
	List<String> classes;
	protected long elapsedTime;

	public RefreshEvent(Object source, List<String> classes, long elapsedTime) {
		super(source);
		setClasses(classes);
		setElapsedTime(elapsedTime);
	}

	public List<String> getClasses() {
		return classes;
	}

	public void setClasses(List<String> classes) {
		this.classes = classes;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}
}
