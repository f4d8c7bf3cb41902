/*
 * Asks the server for one pool's competition data: a new thread puts the pool id in an Input
 * message and hands the document to genericRequest under the pool's union, which reports to the
 * listener.
 */
package com.priverix.sportlinked.asyncs;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.model.Pool;

/**
 * Pool web service calls.
 */
public class PoolAsync extends Async {

	/**
	 * Answers with a Pool message holding Match and PoolStanding/Team, the shape
	 * CompetitionDataForTeam caches per pool.
	 */
	public static void getCompetitionDataForPool(final Context context, final Pool pool, final WebserviceListener listener) {
		// genericRequest sees this worker thread is not the main thread and posts here, without
		// starting another thread.
		new Thread() {
			@Override
			public void run() {
				NavajoFactory factory = NavajoFactory.getInstance();
				Navajo doc = factory.createNavajo();
				Message input = factory.createMessage(doc, "Input");
				// The id goes as text, e.g. pool 42 is sent as "42" typed integer.
				input.addProperty(factory.createProperty(doc, "PoolId", "integer", String.valueOf(pool.getPoolId()), 10, "", "out"));
				doc.addMessage(input);
				genericRequest(context, doc, listener, pool.getUnionId(), "memberportal/external/competition/ProcessQueryCompetitionDataForPool");
			}
		}.start();
	}
}
