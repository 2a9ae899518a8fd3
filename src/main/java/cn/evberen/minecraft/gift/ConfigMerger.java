package cn.evberen.minecraft.gift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Works on config.yml as text, so the admin's values, comments and layout are kept as written.
public final class ConfigMerger {
    private static final Pattern KEY= Pattern.compile("(\"[^\"]*\"|'[^']*'|[^\\s#'\"{\\[][^#]*?)\\s*:(?:\\s+(.*))?");

    private ConfigMerger() {
    }

    /**
     * Adds each settings key the template has and the file lacks, with its template comment, at the end of its
     * parent section. Entries of the admin's collections (gifts, cumulative-rewards) and of lists are never added.
     */
    public static String merge(String existingText, String template) {
        String withoutMark= existingText.startsWith("\uFEFF") ? existingText.substring(1) : existingText;
        List<String> lines= new ArrayList<String>(Arrays.asList(withoutMark.split("\n", -1)));
        List<String> templateLines= Arrays.asList(template.split("\n", -1));
        Map<String, int[]> templateKeys= keys(templateLines);
        for (Map.Entry<String, int[]> entry : templateKeys.entrySet()) {
            String path= entry.getKey();
            Map<String, int[]> existing= keys(lines);
            if (existing.containsKey(path) || path.split("\n")[0].equals("gifts")
                    || path.split("\n")[0].equals("cumulative-rewards")) {
                continue;
            }
            int cut= path.lastIndexOf('\n');
            int[] parent= cut < 0 ? new int[] {-1, -1, 0} : existing.get(path.substring(0, cut));
            if (parent == null || parent[2] == 1) {
                continue;
            }
            int[] key= entry.getValue();
            int end= blockEnd(lines, parent[0], parent[1]);
            int indent= 0;
            if (cut >= 0) {
                int[] templateParent= templateKeys.get(path.substring(0, cut));
                indent= parent[1] + key[1] - templateParent[1];
                for (int index= parent[0] + 1; index < end; index++) {
                    if (!isSkipped(lines.get(index))) {
                        indent= indent(lines.get(index));
                        break;
                    }
                }
            }
            int start= key[0];
            while (start > 0 && templateLines.get(start - 1).trim().startsWith("#")
                    && indent(templateLines.get(start - 1)) == key[1]) {
                start--;
            }
            int shift= indent - key[1];
            List<String> block= new ArrayList<String>();
            for (String line : templateLines.subList(start, blockEnd(templateLines, key[0], key[1]))) {
                if (line.trim().isEmpty()) {
                    block.add(line);
                } else if (shift >= 0) {
                    block.add(repeat(' ', shift) + line);
                } else {
                    block.add(line.substring(Math.min(-shift, indent(line))));
                }
            }
            lines.addAll(end, block);
        }
        StringBuilder text= new StringBuilder();
        for (int index= 0; index < lines.size(); index++) {
            text.append(index == 0 ? "" : "\n").append(lines.get(index));
        }
        return text.toString();
    }

    /**
     * Drops a byte order mark, writes line ends as \n and ends the file with one; a normal file comes back unchanged.
     */
    public static String normalize(String text, String template) {
        String result= text.startsWith("\uFEFF") ? text.substring(1) : text;
        result= result.replace("\r\n", "\n");
        return result.isEmpty() || result.endsWith("\n") ? result : result + "\n";
    }

    // Mapping keys by path (parts joined by \n) -> {line, indent, 1 if the key has an inline value}.
    // Keys inside list items or under a key with an inline value are not settings and are left out.
    private static Map<String, int[]> keys(List<String> lines) {
        Map<String, int[]> keys= new LinkedHashMap<String, int[]>();
        List<Object[]> stack= new ArrayList<Object[]>();
        for (int index= 0; index < lines.size(); index++) {
            String line= lines.get(index);
            if (isSkipped(line)) {
                continue;
            }
            int indent= indent(line);
            while (!stack.isEmpty() && (Integer) stack.get(stack.size() - 1)[0] >= indent) {
                stack.remove(stack.size() - 1);
            }
            Object[] top= stack.isEmpty() ? null : stack.get(stack.size() - 1);
            String trimmed= line.trim();
            Matcher matcher= KEY.matcher(trimmed);
            if ((top != null && top[1] == null) || trimmed.equals("-") || trimmed.startsWith("- ")
                    || !matcher.matches()) {
                stack.add(new Object[] {indent, null});
                continue;
            }
            String name= matcher.group(1);
            if (name.startsWith("\"") || name.startsWith("'")) {
                name= name.substring(1, name.length() - 1);
            }
            String path= top == null ? name : top[1] + "\n" + name;
            boolean inlineValue= matcher.group(2) != null && !matcher.group(2).startsWith("#");
            stack.add(new Object[] {indent, inlineValue ? null : path});
            if (!keys.containsKey(path)) {
                keys.put(path, new int[] {index, indent, inlineValue ? 1 : 0});
            }
        }
        return keys;
    }

    // End (exclusive) of the block below the line at index: deeper lines, deeper comments and list items at the
    // same indent; blank lines and shallower comments that follow it belong to what comes next.
    private static int blockEnd(List<String> lines, int index, int indent) {
        int end= index + 1;
        for (int next= index + 1; next < lines.size(); next++) {
            String line= lines.get(next);
            String trimmed= line.trim();
            if (trimmed.isEmpty() || (trimmed.startsWith("#") && indent(line) <= indent)) {
                continue;
            }
            if (indent(line) <= indent && !(indent(line) == indent && trimmed.startsWith("-"))) {
                break;
            }
            end= next + 1;
        }
        return end;
    }

    private static boolean isSkipped(String line) {
        String trimmed= line.trim();
        return trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.equals("---");
    }

    private static int indent(String line) {
        int indent= 0;
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    private static String repeat(char character, int count) {
        StringBuilder builder= new StringBuilder();
        for (int index= 0; index < count; index++) {
            builder.append(character);
        }
        return builder.toString();
    }
}
