/* Stand-in for the web framework (not served by any registry): a job run on a daemon thread once every run
 * interval, from its start. */
package pt.bratevex.dif.utils.jobs;

import pt.bratevex.dif.utils.logging.DIFLogger;

public abstract class RecurrentJob implements Runnable {

    protected abstract boolean executeEachTime() throws Exception;

    protected abstract Long getDefaultRunIntervalInSeconds();

    public void run() {
        while (true) {
            try {
                Thread.sleep(getDefaultRunIntervalInSeconds() * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            try {
                executeEachTime();
            } catch (Exception e) {
                DIFLogger.getLogger().error("Recurrent job failed", e);
            }
        }
    }

    public void start() {
        Thread thread = new Thread(this, getClass().getName());
        thread.setDaemon(true);
        thread.start();
    }
}
