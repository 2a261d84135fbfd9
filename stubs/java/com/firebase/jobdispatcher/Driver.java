// Stand-in for Firebase JobDispatcher's Driver (not served): what runs the jobs a dispatcher schedules.
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);
}
