// Stand-in for the host platform: a logger writing to standard error; {} placeholders, a trailing exception is appended.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        for (int at = format.indexOf("{}"); at >= 0 && i < args.length; at = format.indexOf("{}", from)) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        if (i < args.length && args[args.length - 1] instanceof Throwable) {
            sb.append(' ').append(args[args.length - 1]);
        }
        System.err.println(level + " " + name + " - " + sb);
    }
}
