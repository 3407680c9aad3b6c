/*
 * Lets the base model build cribbage Table objects, which read game type and scoring from their
 * TableOptions, whenever it asks its factory for a table.
 */
package com.syvavex.cribbage.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

/**
 * Creates cribbage tables for the base model.
 */
public class ModelFactory extends AbstractModelFactory {

	@Override
	public BaseTable createTable(int tcpConnection, int tid, TableOptions options) {
		return new Table(tcpConnection, tid, options);
	}
}
