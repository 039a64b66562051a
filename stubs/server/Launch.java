// Start command of the README: the stand-in game server (not the game's real server) on a loopback
// port, and MicroEmulator's window running main.Main pointed at it. Lines typed here go to the phone.
package server;

public class Launch {
    public static void main(String[] args) throws Exception {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.setProperty("server.url", "socket://127.0.0.1:" + s.getPort());
        System.out.println("stand-in server on 127.0.0.1:" + s.getPort() + "; type a message (TAG|...) to send it to the phone");
        new Thread(() -> {
            try { s.console(); } catch (java.io.IOException e) { }
        }).start();
        org.microemu.app.Main.main(new String[]{"--appclassloader", "system", "-d", "devices/240x320/device.xml", "main.Main"});
    }
}
