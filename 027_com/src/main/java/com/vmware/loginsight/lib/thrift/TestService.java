/*
 * Starts a ThriftServer on the port given as the first argument, serving a TestReceiver handler
 * whose add and slowAdd ignore their operands and return the fixed number given as the second
 * argument.
 */
package com.vmware.loginsight.lib.thrift;

public class TestService {

    public static void main(String[] args) throws Exception {
        ThriftServer server = new ThriftServer(Integer.parseInt(args[0]), new TestReceiver.Processor(new StuckAddService(Integer.parseInt(args[1]))));
        server.start();
    }

    private static class StuckAddService implements TestReceiver.Iface {
        private final int k;

        public StuckAddService(int k) {
            this.k = k;
        }

        @Override
        public int add(int num1, int num2) {
            return k;
        }

        @Override
        public int slowAdd(int num1, int num2, long time) {
            try {
                // An interrupt ends the sleep early, and the same k is still returned.
                Thread.sleep(time);
            } catch (InterruptedException ignored) {

            }
            return k;
        }

        @Override
        public int length(String msg) {
            return msg.length();
        }
    }
}
