// Stand-in for Firebase JobDispatcher's Job: what to run, when, and for how long it is kept.
package com.firebase.jobdispatcher;

import android.app.Service;

public class Job {
    final Class<? extends Service> service;
    final int lifetime;
    final boolean recurring;
    final boolean replaceCurrent;
    final Trigger trigger;
    final String tag;

    private Job(Builder b) {
        service = b.service;
        lifetime = b.lifetime;
        recurring = b.recurring;
        replaceCurrent = b.replaceCurrent;
        trigger = b.trigger;
        tag = b.tag;
    }

    public static class Builder {
        private Class<? extends Service> service;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean recurring;
        private boolean replaceCurrent;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private String tag;

        public Builder setService(Class<? extends Service> service) {
            this.service = service;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Builds without checks, unlike the library's Builder, which validates the job and throws
         * when the service or tag is missing.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
