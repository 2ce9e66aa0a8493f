package de.solnotor.bpc.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the AsciiDoc used in endpoint descriptions (@OperationDescription) into Markdown for
 * the OpenAPI document: listing blocks ("[source,json]" plus "----" fences) become fenced code
 * blocks, ".Title" block titles bold text, "== Title" headings '#' headings and "term :: text"
 * labeled list entries list items. Other lines are already valid Markdown and stay as they are.
 */
public class AsciiDocToMarkdownUtil {

    private static final Pattern SOURCE_BLOCK_ATTRIBUTES = Pattern.compile("^\\[source(?:,\\s*([\\w+-]+))?[^\\]]*\\]$");
    private static final Pattern BLOCK_TITLE = Pattern.compile("^\\.([^.\\s].*)$");
    private static final Pattern HEADING = Pattern.compile("^(=+)\\s+(.*)$");
    private static final Pattern LABELED_LIST_ENTRY = Pattern.compile("^(\\S.*?)\\s+::\\s+(.*)$");

    private AsciiDocToMarkdownUtil() {
    }

    public static String convertToMarkdown(String asciiDoc) {
        if (asciiDoc == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        boolean inListingBlock = false;
        String language = "";

        for (String line : asciiDoc.split("\n", -1)) {
            String converted = line;
            Matcher matcher;

            if (line.trim().equals("----")) {
                converted = inListingBlock ? "```" : "```" + language;
                inListingBlock = !inListingBlock;
                language = "";
            } else if (inListingBlock) {
                converted = line;
            } else if ((matcher = SOURCE_BLOCK_ATTRIBUTES.matcher(line.trim())).matches()) {
                // the attribute line itself is dropped, its language goes to the opening fence
                language = (matcher.group(1) == null) ? "" : matcher.group(1);
                continue;
            } else if ((matcher = BLOCK_TITLE.matcher(line)).matches()) {
                converted = "**" + matcher.group(1).trim() + "**";
            } else if ((matcher = HEADING.matcher(line)).matches()) {
                converted = "#".repeat(matcher.group(1).length()) + " " + matcher.group(2);
            } else if ((matcher = LABELED_LIST_ENTRY.matcher(line)).matches()) {
                converted = "- " + matcher.group(1) + ": " + matcher.group(2);
            }

            result.append(converted).append('\n');
        }

        // split keeps a trailing empty part, so the loop added one line break too many
        result.setLength(result.length() - 1);
        return result.toString();
    }
}
