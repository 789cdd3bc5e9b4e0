/*
 * Starts the flow service in the role this installation has, and does nothing when the
 * installation check fails. On central it loads the probe ID ranges. On a probe it sets up the
 * device send IDs, then starts two fixed-rate timers that push device data and device
 * configuration. stopAllProcess undoes the probe startup one timer at a time: it cancels a timer,
 * waits for that timer's running task to end, then moves on to the next.
 */
package com.adventnet.opmeenfa.service;

import com.adventnet.opmeenfa.service.probe.ProbeDeviceConfigSender;
import com.adventnet.opmeenfa.service.probe.ProbeDeviceSender;
import com.adventnet.opmeenfa.util.OPMEENFAConstants;
import com.adventnet.opmeenfa.util.ProbeDeviceConfigHandler;
import com.adventnet.persistence.DataAccessException;

import java.util.Date;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMEENFAInitialize {

    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
    private static OPMEENFAInitialize instance = null;
    private Timer probeDeiveSenderTimer = null;
    private Timer probeDeviceConfigSenderTimer = null;
    /**
     * Set by stopAllProcess before any timer is cancelled and never cleared in this class.
     */
    public boolean isshuDownCalled = false;

    private OPMEENFAInitialize() {
    }

    public static OPMEENFAInitialize getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (OPMEENFAInitialize.class) {
            if (instance == null) {
                instance = new OPMEENFAInitialize();
            }
        }
        return instance;
    }

    public void initialize(boolean isColdStart) throws Exception {
        if (!OPMEENFAUtil.getInstance().isOPMEEInstallation()) {
            return;
        }
        if (OPMEENFAUtil.getInstance().isOPMEECentral()) {
            initCentral(isColdStart);
        } else if (OPMEENFAUtil.getInstance().isOPMEEProbe()) {
            initProbe(isColdStart);
        }
    }

    private void initCentral(boolean isColdStart) {
        OPMEENFALOGGER.log(Level.INFO, "Initializing OPMEENFA Central, isColdStart - {0}", isColdStart);
        CentralProbeDetailsHandler.getInstance().initProbeDetailsList();
    }

    private void initProbe(boolean isColdStart) throws DataAccessException {
        OPMEENFALOGGER.log(Level.INFO, "Initializing OPMEENFA Probe, isColdStart - {0}", isColdStart);
        // A cold start builds the send IDs afresh, a warm start loads the stored ones; either way
        // this is done before either sender is scheduled.
        if (isColdStart) {
            ProbeDeviceConfigHandler.getInstance().populateProbeDeviceSendId();
        } else {
            ProbeDeviceConfigHandler.getInstance().loadProbeDeviceSendID();
        }
        startProbeDeviceSender();
        startProbeDeviceConfigSender();
    }

    private void startProbeDeviceSender() {
        probeDeiveSenderTimer = new Timer("ProbeDeviceSender");
        long time = System.currentTimeMillis();
        long interval = OPMEENFAConstants.deviceSendInterval;
        // Rounds down to an interval boundary, then moves to the next one not in the past: with
        // interval 60000 and now 125000, floor gives 120000, which is raised to 180000.
        time = (time / interval) * interval;
        while (time < System.currentTimeMillis()) {
            time += interval;
        }
        // Keeps the first run no more than one interval after now, so the task starts within one
        // interval.
        while (time > System.currentTimeMillis() + interval) {
            time -= interval;
        }
        OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceSender is scheduled at  {0} for every {1}ms", new Object[]{new Date(time), OPMEENFAConstants.deviceSendInterval});
        probeDeiveSenderTimer.scheduleAtFixedRate(ProbeDeviceSender.getInstance(), new Date(time), interval);
    }

    private void startProbeDeviceConfigSender() {
        probeDeviceConfigSenderTimer = new Timer("ProbeDeviceConfigSender");
        long time = System.currentTimeMillis();
        long interval = OPMEENFAConstants.deviceConfigSendInterval;
        // Same alignment as the device sender, here using the config interval.
        time = (time / interval) * interval;
        while (time < System.currentTimeMillis()) {
            time += interval;
        }
        while (time > System.currentTimeMillis() + interval) {
            time -= interval;
        }
        OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceConfigSender is scheduled at  {0} for every {1}ms", new Object[]{new Date(time), OPMEENFAConstants.deviceConfigSendInterval});
        // Each timer runs its task on the timer's own thread, so the two senders do not delay each
        // other.
        probeDeviceConfigSenderTimer.scheduleAtFixedRate(ProbeDeviceConfigSender.getInstance(), new Date(time), interval);
    }

    public void stopProbdeDeviceSenderTask() {
        if (probeDeiveSenderTimer != null) {
            probeDeiveSenderTimer.cancel();
        }
    }

    public void stopProbeDeviceConfigSenderTask() {
        if (probeDeviceConfigSenderTimer != null) {
            probeDeviceConfigSenderTimer.cancel();
        }
    }

    public void stopAllProcess() {
        isshuDownCalled = true;
        stopProbdeDeviceSenderTask();
        // Timer.cancel does not stop a task that is already running, so this polls every 500 ms
        // until the device sender reports that it is idle.
        while (ProbeDeviceSender.isProbeDeviceSenderRunning()) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The config sender is cancelled only after the device sender has finished, which keeps
        // shutdown in this order.
        stopProbeDeviceConfigSenderTask();
        while (ProbeDeviceConfigSender.isProbeDeviceConfigSenderRunning()) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
