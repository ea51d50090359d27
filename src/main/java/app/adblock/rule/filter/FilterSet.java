package app.adblock.rule.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Filters in Adblock Plus syntax, parsed once and then only read: blocking and '@@' exception
 * filters, each filed under one keyword of its pattern so that a request is tried only against
 * the filters whose keyword occurs in its URL, and '##' / '#@#' element-hiding filters.
 */
class FilterSet {
    // Request types: bit i stands for TYPE_NAMES[i].
    static final int OTHER = 1;
    static final int SCRIPT = 1 << 1;
    static final int IMAGE = 1 << 2;
    static final int STYLESHEET = 1 << 3;
    static final int SUBDOCUMENT = 1 << 5;
    static final int DOCUMENT = 1 << 6;
    static final int FONT = 1 << 8;
    static final int MEDIA = 1 << 9;
    private static final String[] TYPE_NAMES = {"other", "script", "image", "stylesheet", "object",
            "subdocument", "document", "xmlhttprequest", "font", "media", "websocket", "ping"};
    // A filter without a type option applies to every type but the page itself.
    private static final int DEFAULT_TYPES = ((1 << TYPE_NAMES.length) - 1) & ~DOCUMENT;

    private static final Pattern HIDING = Pattern.compile("^([^/*|@\"!]*?)#([@?$%]?)#(.+)$");
    private static final Pattern OPTIONS = Pattern.compile("\\$(~?[\\w-]+(?:=[^,]*)?(?:,~?[\\w-]+(?:=[^,]*)?)*)$");
    private static final Pattern KEYWORD = Pattern.compile("[^a-z0-9%*][a-z0-9%]{3,}(?=[^a-z0-9%*])");
    private static final Pattern TOKEN = Pattern.compile("[a-z0-9%]{3,}");

    private final Map<String, List<UrlFilter>> blocking = new HashMap<>();
    private final Map<String, List<UrlFilter>> exceptions = new HashMap<>();
    private final List<HidingFilter> genericHiding = new ArrayList<>();
    private final Map<String, List<HidingFilter>> domainHiding = new HashMap<>();
    private final Map<String, List<HidingFilter>> hidingExceptions = new HashMap<>();
    private int count;

    FilterSet(List<String> lines) {
        for (String line : lines) {
            if (add(line.trim())) {
                count++;
            }
        }
    }

    int getCount() {
        return count;
    }

    /**
     * Returns the text of the first matching blocking or exception filter, or null.
     */
    String match(Request request, boolean exception) {
        Map<String, List<UrlFilter>> map = exception ? exceptions : blocking;
        for (String token : request.tokens) {
            String filter = match(map.get(token), request);
            if (filter != null) {
                return filter;
            }
        }
        return match(map.get(""), request);
    }

    private static String match(List<UrlFilter> filters, Request request) {
        if (filters != null) {
            for (UrlFilter filter : filters) {
                if (filter.matches(request)) {
                    return filter.text;
                }
            }
        }
        return null;
    }

    /**
     * Adds the element-hiding selectors that apply on the host to out.
     */
    void collectSelectors(String host, Set<String> out) {
        for (HidingFilter filter : genericHiding) {
            if (isActive(filter.domains, host)) {
                out.add(filter.selector);
            }
        }
        for (String domain = host; domain != null; domain = parentDomain(domain)) {
            List<HidingFilter> filters = domainHiding.get(domain);
            if (filters != null) {
                for (HidingFilter filter : filters) {
                    if (isActive(filter.domains, host)) {
                        out.add(filter.selector);
                    }
                }
            }
        }
    }

    boolean isHidingExcepted(String selector, String host) {
        List<HidingFilter> filters = hidingExceptions.get(selector);
        if (filters != null) {
            for (HidingFilter filter : filters) {
                if (isActive(filter.domains, host)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for comments, the "[Adblock Plus x]" header and filters that are not supported.
     */
    private boolean add(String line) {
        if (line.isEmpty() || line.charAt(0) == '!' || line.charAt(0) == '[') {
            return false;
        }
        Matcher hiding = HIDING.matcher(line);
        if (hiding.matches()) {
            String type = hiding.group(2);
            if (!type.isEmpty() && !type.equals("@")) {
                // #?# and #$# filters need a script engine in the page.
                return false;
            }
            addHiding(new HidingFilter(hiding.group(3).trim(), parseDomains(hiding.group(1), ",")), type.equals("@"));
            return true;
        }
        return addUrlFilter(line);
    }

    private void addHiding(HidingFilter filter, boolean exception) {
        if (exception) {
            addTo(hidingExceptions, filter.selector, filter);
            return;
        }
        boolean generic = true;
        if (filter.domains != null) {
            for (String domain : filter.domains) {
                if (domain.charAt(0) != '~') {
                    addTo(domainHiding, domain, filter);
                    generic = false;
                }
            }
        }
        if (generic) {
            genericHiding.add(filter);
        }
    }

    private boolean addUrlFilter(String text) {
        boolean exception = text.startsWith("@@");
        String pattern = exception ? text.substring(2) : text;
        UrlFilter filter = new UrlFilter(text);

        Matcher options = OPTIONS.matcher(pattern);
        if (options.find()) {
            pattern = pattern.substring(0, options.start());
            int include = 0;
            int exclude = 0;
            for (String option : options.group(1).split(",")) {
                String value = null;
                int equals = option.indexOf('=');
                if (equals >= 0) {
                    value = option.substring(equals + 1);
                    option = option.substring(0, equals);
                }
                boolean negated = option.startsWith("~");
                option = (negated ? option.substring(1) : option).toLowerCase(Locale.ROOT);
                int type = typeOf(option);
                if (type != 0) {
                    if (negated) {
                        exclude |= type;
                    } else {
                        include |= type;
                    }
                } else if (option.equals("third-party")) {
                    filter.thirdParty = negated ? -1 : 1;
                } else if (option.equals("domain") && value != null) {
                    filter.domains = parseDomains(value, "|");
                } else if (option.equals("match-case")) {
                    filter.matchCase = true;
                } else {
                    // An option this engine cannot honour would make the filter block too much.
                    return false;
                }
            }
            filter.types = (include != 0 ? include : DEFAULT_TYPES) & ~exclude;
        }

        String keyword = "";
        if (pattern.length() > 2 && pattern.startsWith("/") && pattern.endsWith("/")) {
            try {
                filter.pattern = Pattern.compile(pattern.substring(1, pattern.length() - 1),
                        filter.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                return false;
            }
        } else {
            filter.regex = toRegex(pattern);
            keyword = findKeyword(pattern, exception ? exceptions : blocking);
        }
        addTo(exception ? exceptions : blocking, keyword, filter);
        return true;
    }

    /**
     * Picks the keyword of the pattern that the fewest filters are filed under yet, the longer on a
     * tie. A keyword is a run of letters, digits and '%' that no wildcard touches, so that it is a
     * whole token of every URL the pattern matches.
     */
    private static String findKeyword(String pattern, Map<String, List<UrlFilter>> map) {
        String result = "";
        int resultCount = Integer.MAX_VALUE;
        Matcher matcher = KEYWORD.matcher(pattern.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String candidate = matcher.group().substring(1);
            List<UrlFilter> filters = map.get(candidate);
            int count = filters == null ? 0 : filters.size();
            if (count < resultCount || count == resultCount && candidate.length() > result.length()) {
                result = candidate;
                resultCount = count;
            }
        }
        return result;
    }

    /**
     * "||" anchors at the host or a subdomain of it, '|' at the start or end of the URL, '^' is a
     * separator (any character but a letter, digit, '_', '-', '.' and '%', or the end) and '*' is
     * anything.
     */
    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int end = pattern.length();
        if (pattern.startsWith("||")) {
            regex.append("^[\\w-]+:/+(?:[^/]+\\.)?");
            start = 2;
        } else if (pattern.startsWith("|")) {
            regex.append('^');
            start = 1;
        }
        boolean anchorEnd = end > start && pattern.charAt(end - 1) == '|';
        if (anchorEnd) {
            end--;
        }
        for (int i = start; i < end; i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '^') {
                regex.append("(?:[^\\w%.-]|$)");
            } else if (Character.isLetterOrDigit(c)) {
                regex.append(c);
            } else {
                regex.append('\\').append(c);
            }
        }
        if (anchorEnd) {
            regex.append('$');
        }
        return regex.toString();
    }

    private static int typeOf(String option) {
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(option)) {
                return 1 << i;
            }
        }
        return 0;
    }

    /**
     * Returns the domains in lower case, excluded ones with their '~', or null for none.
     */
    private static String[] parseDomains(String text, String separator) {
        List<String> domains = new ArrayList<>();
        for (String domain : text.split(Pattern.quote(separator))) {
            domain = domain.trim().toLowerCase(Locale.ROOT);
            if (!domain.isEmpty() && !domain.equals("~")) {
                domains.add(domain);
            }
        }
        return domains.isEmpty() ? null : domains.toArray(new String[0]);
    }

    /**
     * The most specific domain that the host lies in decides; a host in none of them is included
     * only when the list names no domain to include.
     */
    private static boolean isActive(String[] domains, String host) {
        if (domains == null) {
            return true;
        }
        boolean hasIncludes = false;
        int bestLength = -1;
        boolean bestIncluded = false;
        for (String domain : domains) {
            boolean excluded = domain.charAt(0) == '~';
            String name = excluded ? domain.substring(1) : domain;
            hasIncludes |= !excluded;
            if (host != null && name.length() > bestLength && isInDomain(host, name)) {
                bestLength = name.length();
                bestIncluded = !excluded;
            }
        }
        return bestLength < 0 ? !hasIncludes : bestIncluded;
    }

    private static boolean isInDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith(domain)
                && host.charAt(host.length() - domain.length() - 1) == '.';
    }

    private static String parentDomain(String domain) {
        int dot = domain.indexOf('.');
        return dot < 0 ? null : domain.substring(dot + 1);
    }

    private static <T> void addTo(Map<String, List<T>> map, String key, T value) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }

    /**
     * Returns the host of a URL in lower case, without user and port, or null.
     */
    static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start, end);
        host = host.substring(host.lastIndexOf('@') + 1);
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && colon > host.lastIndexOf(']')) {
            host = host.substring(0, colon);
        }
        return host.isEmpty() ? null : host.toLowerCase(Locale.ROOT);
    }

    /**
     * Guesses a request's type from the extension of the URL's path; OTHER when it tells nothing.
     */
    static int typeOfUrl(String url) {
        String path = url.toLowerCase(Locale.ROOT).split("[?#]", 2)[0];
        String extension = path.substring(path.lastIndexOf('.') + 1);
        switch (extension) {
            case "js":
            case "mjs":
                return SCRIPT;
            case "css":
                return STYLESHEET;
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "svg":
            case "ico":
            case "bmp":
                return IMAGE;
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot":
                return FONT;
            case "mp3":
            case "mp4":
            case "webm":
            case "ogg":
            case "m3u8":
            case "wav":
                return MEDIA;
            default:
                return OTHER;
        }
    }

    /**
     * One request to match: its URL, type and the page that made it.
     */
    static final class Request {
        final String url;
        final String pageHost;
        final int type;
        final boolean thirdParty;
        final Set<String> tokens = new LinkedHashSet<>();

        Request(String url, String pageUrl, int type) {
            this.url = url;
            this.pageHost = hostOf(pageUrl);
            this.type = type;
            String host = hostOf(url);
            thirdParty = pageHost != null && host != null && !baseDomain(host).equals(baseDomain(pageHost));
            Matcher matcher = TOKEN.matcher(url.toLowerCase(Locale.ROOT));
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
        }

        private static String baseDomain(String host) {
            int last = host.lastIndexOf('.');
            int previous = last > 0 ? host.lastIndexOf('.', last - 1) : -1;
            return host.substring(previous + 1);
        }
    }

    private static final class UrlFilter {
        final String text;
        String regex;
        volatile Pattern pattern;
        int types = DEFAULT_TYPES;
        int thirdParty;
        String[] domains;
        boolean matchCase;

        UrlFilter(String text) {
            this.text = text;
        }

        boolean matches(Request request) {
            if ((types & request.type) == 0
                    || thirdParty != 0 && (thirdParty > 0) != request.thirdParty
                    || !isActive(domains, request.pageHost)) {
                return false;
            }
            Pattern p = pattern;
            if (p == null) {
                // Compiled on first use: most filters of a long list are never tried.
                p = Pattern.compile(regex, matchCase ? 0 : Pattern.CASE_INSENSITIVE);
                pattern = p;
            }
            return p.matcher(request.url).find();
        }
    }

    private static final class HidingFilter {
        final String selector;
        final String[] domains;

        HidingFilter(String selector, String[] domains) {
            this.selector = selector;
            this.domains = domains;
        }
    }
}
