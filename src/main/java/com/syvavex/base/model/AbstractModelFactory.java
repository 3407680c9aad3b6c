package com.syvavex.base.model;

/**
 * Game-specific model factory singleton (made by BaseApplication from getModelFactoryClass()):
 * creates the game's table class.
 */
public abstract class AbstractModelFactory {

	private static AbstractModelFactory instance;

	/**
	 * null until create has run.
	 */
	public static AbstractModelFactory getInstance() {
		return instance;
	}

	/**
	 * The class needs an accessible no-argument constructor; a failure is rethrown unchecked and
	 * leaves the old instance in place.
	 */
	public static void create(Class<? extends AbstractModelFactory> cls) {
		try {
			instance = cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create model factory " + cls, e);
		}
	}

	public abstract BaseTable createTable(int tcpConnection, int tid, TableOptions options);
}
