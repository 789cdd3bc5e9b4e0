/* Stand-in for the host product's (OpManager Enterprise) central end of the probe-to-central communication: takes
   the message a probe's NOCServerCommAPI.sendData POSTs (a serialized communication DataObject), finds the receiver
   registered for its message type in conf/ProbeMessageReceivers.properties (type=class) and hands the message to it.
   Answers 200 when the receiver took it, 404 when no receiver is registered for the type, 500 when it failed. */
package com.me.opmanager.extranet.remote.communication.fw.central;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProbeMessageServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("com.me.opmanager.extranet");

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        DataObject message;
        try (ITOMObjectInputStream in = new ITOMObjectInputStream(request.getInputStream())) {
            in.setClassName(new String[] {DataObject.class.getName(), WritableDataObject.class.getName(), Row.class.getName()});
            message = (DataObject) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "not a probe message: " + e.getMessage());
            return;
        }
        String receiverClass = receivers().getProperty(String.valueOf(message.getMessageType()));
        if (receiverClass == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no receiver for message type " + message.getMessageType());
            return;
        }
        try {
            MessageReceiver receiver = (MessageReceiver) Class.forName(receiverClass.trim()).getDeclaredConstructor().newInstance();
            receiver.receive(message);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "message type " + message.getMessageType() + " of region " + message.getRegionID() + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
            return;
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private static Properties receivers() throws IOException {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "ProbeMessageReceivers.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }
}
