/*
 * Tests that UtilityModule binds one named scheduler, shared by every injection, with the pool
 * size given to the module. It also checks that an EventBusDispatcher, built through an
 * assisted-inject factory of listener wrappers, delivers each event only to the listeners
 * registered when it is dispatched.
 */
package almerix.callers;

import static org.junit.jupiter.api.Assertions.*;

import almerix.utility.UtilityModule;
import almerix.utility.event.EventBusDispatcher;
import almerix.utility.event.EventListenerWrapper;
import almerix.utility.event.EventListenerWrapperFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Named;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class ModuleAndEventTest {

    /**
     * Field injection by name reads the scheduler the way a consumer of the module's binding
     * would.
     */
    static class SchedulerUser {
        @Inject
        @Named(UtilityModule.COMMON_SES)
        ScheduledExecutorService ses;
    }

    /**
     * The listener comes in as the assisted argument when the factory creates a wrapper, and
     * onEvent forwards each event to it.
     */
    static class ConsumerWrapper extends EventListenerWrapper<Consumer<String>, String> {
        @Inject
        ConsumerWrapper(@Assisted Consumer<String> listener) {
            super(listener);
        }

        @Override
        public void onEvent(String event) {
            getListener().accept(event);
        }
    }

    @Test
    void moduleSharesOneSchedulerOfItsPoolSize() {
        Injector injector = Guice.createInjector(new UtilityModule(3));

        ScheduledExecutorService ses = injector.getInstance(SchedulerUser.class).ses;
        // Two separately injected objects receive the same scheduler, so the binding hands out one
        // instance.
        assertSame(ses, injector.getInstance(SchedulerUser.class).ses);
        // The cast works because the bound scheduler is a ScheduledThreadPoolExecutor, and its
        // core size equals the module's argument 3.
        assertEquals(3, ((ScheduledThreadPoolExecutor) ses).getCorePoolSize());
        ses.shutdown();
    }

    @Test
    void dispatcherDeliversToRegisteredListenersOnly() {
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // FactoryModuleBuilder generates the EventListenerWrapperFactory implementation.
                // Through the implement mapping, it constructs a ConsumerWrapper around the
                // listener it is given.
                install(new FactoryModuleBuilder()
                        .implement(new TypeLiteral<EventListenerWrapper<Consumer<String>, String>>() { }, ConsumerWrapper.class)
                        .build(new TypeLiteral<EventListenerWrapperFactory<Consumer<String>, String>>() { }));
            }
        });
        EventBusDispatcher<Consumer<String>, String> dispatcher =
                injector.getInstance(Key.get(new TypeLiteral<EventBusDispatcher<Consumer<String>, String>>() { }));
        List<String> got = new ArrayList<>();
        Consumer<String> a = e -> got.add("a:" + e);
        Consumer<String> b = e -> got.add("b:" + e);

        dispatcher.register(a);
        dispatcher.register(b);
        dispatcher.dispatchEvent("1");
        dispatcher.deregister(a);
        // Deregistering a listener that was never registered is allowed and changes nothing.
        dispatcher.deregister(e -> got.add("unknown:" + e));
        dispatcher.dispatchEvent("2");
        // After clear, event "3" reaches no one.
        dispatcher.clear();
        dispatcher.dispatchEvent("3");

        // The order in which listeners receive an event is not asserted, so the record is sorted
        // before comparing.
        got.sort(null);
        assertEquals(List.of("a:1", "b:1", "b:2"), got);
    }
}
