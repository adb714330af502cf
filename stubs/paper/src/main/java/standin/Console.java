/*
 * Stand-in for the Paper server, written for this project: its console. Started in a server folder
 * holding plugins/, it loads the plug-in jars there and reads lines from standard input:
 * /<command line> as the player, console <command line>, tab <command line>, click <n>,
 * set <key> <text>, op, deop and stop. After each line one tick runs, then the player's new chat
 * lines and any newly shown dialog are printed.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File("."), System.out::println);
        StandInPlayer player = server.player;
        server.loadJars();
        System.out.println("Stand-in server started; Admin is online. Type stop to quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int chatSeen = 0;
        int shownSeen = 0;
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            line = line.stripLeading();
            String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            try {
                if (line.startsWith("/")) {
                    if (!server.dispatchCommand(player, line.substring(1))) player.chat.add("Unknown or incomplete command: " + line);
                } else if (line.startsWith("console ")) {
                    if (!server.dispatchCommand(server.getConsoleSender(), rest)) System.out.println("> Unknown command: " + rest);
                } else if (line.startsWith("tab ")) {
                    List<String> completions = server.tabComplete(player, rest);
                    System.out.println("completions: " + (completions == null ? "none" : String.join(", ", completions)));
                } else if (line.startsWith("click ")) {
                    int n = Integer.parseInt(rest.trim());
                    if (n < 1 || n > player.buttons().size()) throw new IllegalArgumentException("No button " + n);
                    player.press(player.buttons().get(n - 1));
                } else if (line.startsWith("set ")) {
                    String[] parts = rest.split(" ", 2);
                    player.set(parts[0], parts.length > 1 ? parts[1].replace("\\n", "\n") : "");
                } else if (line.trim().equals("op") || line.trim().equals("deop")) {
                    player.op = line.trim().equals("op");
                    System.out.println("Admin is " + (player.op ? "now" : "no longer") + " an operator");
                } else if (!line.isBlank()) {
                    System.out.println("Lines: /<command>, console <command>, tab <command>, click <n>, set <key> <text>, op, deop, stop");
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            server.tick();
            for (; chatSeen < player.chat.size(); chatSeen++) System.out.println("[chat] " + player.chat.get(chatSeen));
            if (player.shown() != shownSeen && player.dialog() != null) System.out.print(player.screen());
            shownSeen = player.shown();
        }
    }
}
