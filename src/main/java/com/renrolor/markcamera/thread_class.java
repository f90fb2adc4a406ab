/*
 * Runs run_sub on a new thread at the given priority as soon as the object is constructed, passing
 * thread_para through. Subclasses override run_sub with the actual work.
 */
package com.renrolor.markcamera;

public class thread_class {
	Thread tthread_sub = null;
	
	public thread_class(Object thread_para, int thread_priority) {
		 if (tthread_sub == null) {
			 tthread_sub = new Thread(thread_sub_thread(thread_para));
			 // setPriority accepts only values from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY and
			 // throws IllegalArgumentException outside that range.
			 tthread_sub.setPriority(thread_priority);
			 tthread_sub.start();
		 }
		 else if (tthread_sub.getState() == Thread.State.TERMINATED) {
			 tthread_sub = new Thread(thread_sub_thread(thread_para));
			 tthread_sub.setPriority(thread_priority);
			 tthread_sub.start();
		 }
	}
	
	public Runnable thread_sub_thread(final Object thread_para) {
        return new Runnable() {  
            public void run() {  
            	run_sub(thread_para);
            }  
        };  
    } 
	
	public void run_sub(Object thread_para) {
	
	}
}
