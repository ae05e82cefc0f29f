package com.sohu.kuaizhan.wrapper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Apache HttpClient 4.5 (the push client's) taken from the classpath: android-all
 * holds a few org.apache.http classes of an older API (its SSLSocketFactory among them) that
 * would otherwise stand in for HttpClient's own.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaving org.apache.http unacquired lets HttpClient 4.5 load from the test classpath
        // instead of android-all's older classes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
