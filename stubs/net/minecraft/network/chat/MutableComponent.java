// Stand-in for the host (Minecraft), not part of the mod: a chat text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /** %s, %2$s or %%, the places a translated text fills from its arguments. */
    private static final Pattern PLACE = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    /** The literal text, or the translation key when args is not null. */
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(key, args.clone());
    }

    /** append(String): adds a literal sibling and returns this text. */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** append(Component): adds a sibling and returns this text. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(UnaryOperator<Style>): replaces this text's own style. */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** getString */
    @Override
    public String getString() {
        return render(false);
    }

    /**
     * The text as a player sees it in chat (stub-only, for the launcher): a part that runs a
     * command when clicked is followed by that command in angle brackets.
     */
    public String getStringWithClicks() {
        return render(true);
    }

    private String render(boolean clicks) {
        StringBuilder out = new StringBuilder(args == null ? text : translate());
        if (clicks && style.getClickEvent() != null) {
            out.append(" <").append(style.getClickEvent().getValue()).append('>');
        }
        for (Component sibling : siblings) {
            out.append(clicks && sibling instanceof MutableComponent part ? part.render(true) : sibling.getString());
        }
        return out.toString();
    }

    /** Fills the translation's places in order; a text whose places do not fit its arguments shows as written. */
    private String translate() {
        String format = Language.getInstance().getOrDefault(text);
        Matcher place = PLACE.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int end = 0;
        while (place.find()) {
            out.append(format, end, place.start());
            end = place.end();
            if (place.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            int index = place.group(1) == null ? next++ : Integer.parseInt(place.group(1)) - 1;
            if (index < 0 || index >= args.length) {
                return format;
            }
            Object arg = args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return out.append(format.substring(end)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
