/*
 * Binds a pool-size constant and a named ScheduledExecutorService whose provider reads that
 * constant to build the shared pool.
 */
package almerix.utility;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.util.concurrent.ScheduledExecutorService;

public class UtilityModule extends AbstractModule {
	public static final String COMMON_SES = "CommonSES";
	public static final int DEFAULT_COMMON_SES_POOL_SIZE = 10;
	private int corePoolSize;
	public UtilityModule(){
		this(DEFAULT_COMMON_SES_POOL_SIZE);
	}
	public UtilityModule(int corePoolSize){
		this.corePoolSize=corePoolSize;
	}
	@Override
	protected void configure() {
		// This name must match the provider's @Named parameter, or the size cannot be injected.
		bindConstant().annotatedWith(Names.named("COMMON_SES_POOL_SIZE")).to(corePoolSize);
		bind(ScheduledExecutorService.class).annotatedWith(Names.named(COMMON_SES)).toProvider(SchedulerProvider.class);
	}

}
