// Stand-in for a sensor device (a plain temperature/humidity sensor, or an RS485 hub with radio
// sensors) that reaches the app over the phone's hotspot. Written from the app's side of the
// exchange (main_Service.HttpResponseThread: run/get_request/putData): it connects to the app's
// device server (TCP, default 127.0.0.1:21029), sends one request as JSON text lines followed by a
// line "~", and prints the app's reply (one bare JSON string; the app then closes the socket).
//
// Run: java stubs/SensorDevice.java <serial> <request 1|2|3> [key=value ...]
//   common:        host=127.0.0.1 port=21029 ip=<device IP stored by the app, default 192.168.43.100>
//   request 2, plain sensor (default):
//                  r=<t>,<h>[,<ts unix s>]   a record (repeatable; ts defaults to now)
//                  now=<t>,<h>               current reading (default: the last record)
//                  type=DTV01 name=<device_name> interval=1 send=1 fw=1.0 comment=<c> delay=0
//                  rssi=-65 voltage=3900 (mV)
//                  t_low= t_high= h_low= h_high= (limits; default -255/-255, -1/-1 = not set)
//                  t_flag= h_flag= (alarm flags; default 1 when the current reading is outside set limits)
//   request 2, RS485 hub: hub=1
//                  r=<radio id>,<t>,<h>[,<rssi>,<mV>[,<ts unix s>]]   a radio record (repeatable)
//                  sensor=<id>,<name>,<model 2|3|6|7|13|20>         (repeatable; default: each radio id, model 2)
//                  name= fw= rssi= voltage= as above
// JDK 17 single-file program, no package, no libraries.

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SensorDevice {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/SensorDevice.java <serial> <request 1|2|3> [key=value ...]");
            System.exit(2);
        }
        String serial = args[0];
        int request = Integer.parseInt(args[1]);
        Map<String, String> opt = new LinkedHashMap<>();
        List<String[]> records = new ArrayList<>();
        List<String[]> sensors = new ArrayList<>();
        for (int k = 2; k < args.length; k++) {
            String key = args[k].substring(0, args[k].indexOf('='));
            String val = args[k].substring(args[k].indexOf('=') + 1);
            if (key.equals("r")) records.add(val.split(","));
            else if (key.equals("sensor")) sensors.add(val.split(",", 3));
            else opt.put(key, val);
        }
        long nowS = System.currentTimeMillis() / 1000;

        StringBuilder j = new StringBuilder("{");
        str(j, "serial", serial);
        num(j, "request", String.valueOf(request));
        str(j, "ip", opt.getOrDefault("ip", "192.168.43.100"));
        if (request == 2 && "1".equals(opt.get("hub"))) {
            str(j, "sensor_type", "rs485");
            str(j, "device_name", opt.getOrDefault("name", "RS485"));
            str(j, "fw", opt.getOrDefault("fw", "1.0"));
            num(j, "rssi", opt.getOrDefault("rssi", "-65"));
            num(j, "voltage", opt.getOrDefault("voltage", "3900"));
            StringBuilder data = new StringBuilder();
            List<String> ids = new ArrayList<>();
            for (String[] r : records) {
                if (data.length() > 0) data.append(',');
                data.append('[').append(r.length > 5 ? r[5] : String.valueOf(nowS)).append(',').append(quote(r[0]))
                        .append(',').append(r[1]).append(',').append(r[2])
                        .append(',').append(r.length > 3 ? r[3] : "-70").append(',').append(r.length > 4 ? r[4] : "3000")
                        .append(']');
                if (!ids.contains(r[0])) ids.add(r[0]);
            }
            j.append(",\"data\":[").append(data).append(']');
            if (sensors.isEmpty()) for (String id : ids) sensors.add(new String[]{id, "Датчик " + id, "2"});
            StringBuilder sens = new StringBuilder();
            for (String[] s : sensors) {
                if (sens.length() > 0) sens.append(',');
                sens.append("{\"id\":").append(quote(s[0])).append(",\"name\":").append(quote(s[1]))
                        .append(",\"model\":").append(s[2]).append('}');
            }
            j.append(",\"sensors\":[").append(sens).append(']');
        } else if (request == 2) {
            String[] now = opt.containsKey("now") ? opt.get("now").split(",")
                    : records.isEmpty() ? new String[]{"22.5", "45"} : records.get(records.size() - 1);
            double t = Double.parseDouble(now[0]), h = Double.parseDouble(now[1]);
            double tLow = Double.parseDouble(opt.getOrDefault("t_low", "-255"));
            double tHigh = Double.parseDouble(opt.getOrDefault("t_high", "-255"));
            double hLow = Double.parseDouble(opt.getOrDefault("h_low", "-1"));
            double hHigh = Double.parseDouble(opt.getOrDefault("h_high", "-1"));
            str(j, "sensor_type", opt.getOrDefault("type", "DTV01"));
            num(j, "measure_interval", opt.getOrDefault("interval", "1"));
            num(j, "sending_interval", opt.getOrDefault("send", "1"));
            str(j, "device_name", opt.getOrDefault("name", "Датчик"));
            str(j, "fw", opt.getOrDefault("fw", "1.0"));
            if (opt.containsKey("comment")) str(j, "comment", opt.get("comment"));
            num(j, "alarm_delay", opt.getOrDefault("delay", "0"));
            num(j, "temp_now", now[0]);
            num(j, "hum_now", now[1]);
            j.append(",\"temp_alarm\":{\"high\":").append(tHigh).append(",\"low\":").append(tLow)
                    .append(",\"alarm_flag\":").append(opt.getOrDefault("t_flag", tHigh > tLow && (t > tHigh || t < tLow) ? "1" : "0")).append('}');
            j.append(",\"hum_alarm\":{\"high\":").append(hHigh).append(",\"low\":").append(hLow)
                    .append(",\"alarm_flag\":").append(opt.getOrDefault("h_flag", hHigh > hLow && (h > hHigh || h < hLow) ? "1" : "0")).append('}');
            num(j, "rssi", opt.getOrDefault("rssi", "-65"));
            num(j, "voltage", opt.getOrDefault("voltage", "3900"));
            StringBuilder data = new StringBuilder();
            for (String[] r : records) {
                if (data.length() > 0) data.append(',');
                data.append("{\"ts\":").append(r.length > 2 ? r[2] : String.valueOf(nowS))
                        .append(",\"t\":").append(r[0]).append(",\"h\":").append(r[1]).append('}');
            }
            j.append(",\"data\":[").append(data).append(']');
        }
        j.append('}');

        String host = opt.getOrDefault("host", "127.0.0.1");
        int port = Integer.parseInt(opt.getOrDefault("port", "21029"));
        System.out.println("-> " + host + ":" + port + " " + j);
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write((j + "\n~\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            System.out.println(reply.toString(StandardCharsets.UTF_8));
        }
    }

    private static void str(StringBuilder j, String key, String value) {
        if (j.length() > 1) j.append(',');
        j.append(quote(key)).append(':').append(quote(value));
    }

    private static void num(StringBuilder j, String key, String value) {
        Double.parseDouble(value); // a number, or stop here
        if (j.length() > 1) j.append(',');
        j.append(quote(key)).append(':').append(value);
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
