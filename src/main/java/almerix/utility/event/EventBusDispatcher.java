package almerix.utility.event;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each registered listener is wrapped in an EventListenerWrapper created by the
 * injected factory, and the wrapper is registered on the EventBus.
 *
 * @param <L> type of listener
 * @param <E> type of event
 */
public class EventBusDispatcher<L,E> {
	private final static Logger log = LoggerFactory.getLogger(EventBusDispatcher.class);
	/**
	 * Keyed by the listener itself, so a listener registered twice keeps its first wrapper, the only
	 * one on the bus.
	 */
	Map<L,EventListenerWrapper<L,E>> listenerMap = new ConcurrentHashMap<>(10, 0.75f,1);
	EventBus eb;
	private EventListenerWrapperFactory<L,E> wrapperFactory;
	
	@Inject
	public EventBusDispatcher(EventBus eb, EventListenerWrapperFactory<L,E> wrapperFactory){
		this.eb=eb;
		this.wrapperFactory=wrapperFactory;
	}
	public void register(L listener){
		EventListenerWrapper<L, E> wrapper = wrapperFactory.create(listener);
		if(listenerMap.putIfAbsent(listener, wrapper) == null){
			eb.register(wrapper);
		}
	}
	
	/**
	 * Remove / deregister a listener
	 * @param listener listener to remove
	 */
	public void deregister(L listener){
		// Unknown listeners are only logged, never passed to the bus.
		if(!listenerMap.containsKey(listener)){
			log.warn("Listener wasn't registered before!");
		}else{
			try{
				eb.unregister(listenerMap.get(listener));
			}catch(IllegalArgumentException e){
				log.error("Error while unregistering a listener ", e);
			}
			// Removed even when unregistering threw, so the map forgets the listener either way.
			listenerMap.remove(listener);
		}
	}
	/**
	 * 
	 * @param event event to dispatch to all listeners
	 */
	public void dispatchEvent(E event){
		eb.post(event);
	}

    public void clear(){
        // Unlike deregister, an IllegalArgumentException here escapes and leaves the map
        // uncleared.
        listenerMap.forEach((listener, wrapper) -> eb.unregister(wrapper));
        listenerMap.clear();
    }
}
