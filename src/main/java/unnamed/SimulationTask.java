/*
 * Feeds simulated readings for four devices into DataService and reschedules itself on the
 * service's simulationHandler every 60 seconds, so one post keeps it repeating.
 */
package unnamed;

import java.util.Random;

import pl.elnobex.lbx_android.manager.DataService;

/**
 * Debug option "deviceSimulation": feeds four made-up devices every 60 s.
 */
public final class SimulationTask implements Runnable {
    public final DataService service;
    public final Random random;

    public SimulationTask(DataService service, Random random) {
        this.service = service;
        this.random = random;
    }

    @Override
    public final void run() {
        // nextInt(4) gives 0 to 3, so TEST1 gets −16 to −13, TEST2 −5 to −2, TEST3 −2 to 1 and
        // TEST4 3 to 6.
        service.simulateData(1432, "TEST1", random.nextInt(4) - 16);
        service.simulateData(4531, "TEST2", random.nextInt(4) - 5);
        service.simulateData(354535, "TEST3", random.nextInt(4) - 2);
        service.simulateData(23, "TEST4", random.nextInt(4) + 3);
        service.simulationHandler.postDelayed(this, 60000);
    }
}
