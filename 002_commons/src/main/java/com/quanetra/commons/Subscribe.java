/*
 * Keeps one shared registry, reached through getInstance, that maps each subscriber type to a list
 * of its subscribers. A type stays in the map only while its list is non-empty.
 * removeAllSubrciptionForActiveClient removes every subscriber whose source string contains the
 * given text.
 */
package com.quanetra.commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Subscribe {

	private Map subscriberMap;

	private static Subscribe instance;

	private Subscribe() {
	}

	public static Subscribe getInstance() {
		// Created on first use; later calls return the same instance.
		if(null == instance)
			instance = new Subscribe();
		return instance;
	}

	public void addSubscriber(Subscriber subscriber) throws Exception {

		if(null == this.subscriberMap) 
			this.subscriberMap = new HashMap();
		
		List subs = null;
		
		if(null != subscriber) {
			if(this.subscriberMap.containsKey(subscriber.getType())) {
				subs = (ArrayList)this.subscriberMap.get(subscriber.getType());
					if(null == subs ) 
						subs = new ArrayList();
					// Duplicates are judged by the subscriber's equals, so adding an equal
					// subscriber a second time only logs.
					if(!subs.contains(subscriber)) {
						System.out.println("+subscriber: " + subscriber.toString());
						subs.add(subscriber);
					}
					else  {
						System.out.println("subscriber already in list: " + subscriber.toString());
					}
			}
			else {
				subs = new ArrayList();
				System.out.println("new subscriber: " + subscriber.toString());
				subs.add(subscriber);
			}
			// Storing the list again is what records a newly created list. For an existing list it
			// is the same object.
			this.subscriberMap.put(subscriber.getType(),subs);

		}
		else {
			throw new Exception("Subscriber cannot be null");
		}

	}


	public void removeSubscriber(Subscriber subscriber) throws Exception {
		if(null != subscriber) {
			// Unlike addSubscriber, this does not create the map, so it expects at least one
			// earlier add.
			if(this.subscriberMap.containsKey(subscriber.getType())) {
				List subs = (List)this.subscriberMap.get(subscriber.getType());
				if(subs.contains(subscriber)){
					subs.remove(subscriber);
					if(subs.size() == 0) {
						// No subscribers left: drop the type, so lookups for it return null.
						this.subscriberMap.remove(subscriber.getType());
					}
				}
				else throw new Exception("Not subscribed, so cannot unsubscribe");
			}
			else throw new Exception("Not subscribed to type, so cannot unsubscribe");
		}
		else throw new Exception("Subscriber cannot be null");
	}

	/*
	 * Returns the subscribers of the given type, or null if there are none
	 */
	public ArrayList listAllScubscribersOfType(String type) throws Exception {
		ArrayList retVal = null;
		if(null != type && null != this.subscriberMap) {
			if(this.subscriberMap.containsKey(type)) {
				// Hands back the registry's own list, not a copy, so changes to it change the
				// registry.
				retVal = (ArrayList)this.subscriberMap.get(type);
			}
		}
		return retVal;
	}


	public void removeAllSubrciptionForActiveClient(String from) throws Exception {
		if(null == this.subscriberMap) return;

		// A copy, because removeSubscriber drops emptied types from the map.
		List entries = new ArrayList(this.subscriberMap.entrySet());
		Iterator thisTypeIT = entries.iterator();

		while(thisTypeIT.hasNext()) {
			Map.Entry thisTypeEntry = (Map.Entry)thisTypeIT.next();
			List thisTypeSubscribers= (List) thisTypeEntry.getValue();	
			for (int i=0; i<thisTypeSubscribers.size(); i++) {
				Subscriber thisSub = (Subscriber)thisTypeSubscribers.get(i);
				// Matches by substring, so a from of "hub" removes a subscriber whose getFrom is
				// "home.hub.1".
				if(thisSub.getFrom().contains(from)) {
					removeSubscriber(thisSub);
					// the list shrank, so look at this index again
					i--;
				}
			}
		}
	}

}
