/*
 * Creates one EventListenerWrapper per listener; the dispatcher calls create on each registration
 * attempt.
 */
package almerix.utility.event;

public interface EventListenerWrapperFactory<L,E> {
	public EventListenerWrapper<L,E> create(L listener);
}
