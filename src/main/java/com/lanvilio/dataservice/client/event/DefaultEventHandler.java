/*
 * Handles events on the catch-all "other" topic by printing each event to standard output.
 */
package com.lanvilio.dataservice.client.event;

import com.lanvilio.dataservice.client.IEventHandler;
import com.lanvilio.dataservice.client.util.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventHandler implements IEventHandler {

	private static final Logger logger = LoggerFactory.getLogger(DefaultEventHandler.class);

	@Override
	public String getTopic() {
		return Event.TOPIC_OTHER;
	}

	@Override
	public void onEvent(Event event) {
		// Prints one line as source:exValue->operation; for example, source "a", exValue "b" and
		// operation "c" give "a:b->c".
		System.out.println(event.getSource() + ":" + event.getExValue() + "->" + event.getOperation());
	}

}
