/*
 * Supplies one shared scheduled thread pool, built once in the constructor with the injected core
 * size and returned unchanged by every get() call.
 */
package almerix.utility;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * As a singleton, one provider and so one pool exist per injector.
 */
@Singleton
class SchedulerProvider implements Provider<ScheduledExecutorService>{
	private ScheduledExecutorService ses;
	@Inject
	public SchedulerProvider(@Named("COMMON_SES_POOL_SIZE") int corePoolSize) {
		ses = Executors.newScheduledThreadPool(corePoolSize);
	}
	@Override
	public ScheduledExecutorService get() {
		return ses;
	}

}
