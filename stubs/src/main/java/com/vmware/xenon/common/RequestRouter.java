// Stand-in for the Xenon service framework's RequestRouter (the framework is not on Maven Central):
// a documented route.
package com.vmware.xenon.common;

public class RequestRouter {

    public static class Route {
        public Service.Action action;
        public String description;
        public Class<?> requestType;
        public Class<?> responseType;
    }
}
