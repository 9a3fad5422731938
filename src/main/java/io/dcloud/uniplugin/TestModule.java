package io.dcloud.uniplugin;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app module that NativePageActivity creates; it exposes no methods.
 */
public class TestModule extends UniModule {
}
