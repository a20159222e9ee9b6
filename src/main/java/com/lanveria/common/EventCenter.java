/*
 * Maps event names to lists of processors and calls them straight away on the dispatching thread.
 * One lazily created instance is shared through getInstance. Registration and lookup share the
 * instance lock, while the processors themselves run outside it on a copy of the list. Processors
 * stay registered for the life of the instance.
 */
package com.lanveria.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named events from Lua to Java processors. Dispatch runs the processors at once on the caller's
 * thread, so what they write is there when dispatchEvent returns.
 */
public class EventCenter
{
    public interface EventProcessor
    {
        void onEvent(String eventName, String param);
    }

    /**
     * Created on first getInstance call; that method synchronizes on the class, so only one
     * instance is ever made.
     */
    private static EventCenter sInstance = null;

    private final Map<String, List<EventProcessor>> mProcessors = new HashMap<String, List<EventProcessor>>();

    public static synchronized EventCenter getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new EventCenter();
        }
        return sInstance;
    }

    public synchronized void registEvent(String eventName, EventProcessor processor)
    {
        List<EventProcessor> list = mProcessors.get(eventName);
        if (list == null)
        {
            list = new ArrayList<EventProcessor>();
            mProcessors.put(eventName, list);
        }
        // No duplicate check: a processor registered twice for a name runs twice per dispatch.
        list.add(processor);
    }

    public void dispatchEvent(String eventName, String param)
    {
        List<EventProcessor> list;
        synchronized (this)
        {
            List<EventProcessor> registered = mProcessors.get(eventName);
            if (registered == null)
            {
                // An event name with no registered processor is dropped silently.
                return;
            }
            // Taking a copy under the lock lets a processor register new ones during dispatch
            // without breaking the loop. Running the processors outside the lock keeps a slow one
            // from blocking registration.
            list = new ArrayList<EventProcessor>(registered);
        }
        for (EventProcessor processor : list)
        {
            processor.onEvent(eventName, param);
        }
    }
}
