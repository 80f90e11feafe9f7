// Stand-in for the runtime platform's message factory.
package com.e1c.g5i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public final class G5Messages {

    private G5Messages() {
    }

    /**
     * Implements the message interface from messages.properties in its package, which must be
     * open to this module: each method formats the text under its name with its arguments.
     */
    public static <T> T create(Class<T> messageInterface) {
        Properties texts = new Properties();
        try (InputStream in = messageInterface.getResourceAsStream("messages.properties")) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return messageInterface.cast(Proxy.newProxyInstance(messageInterface.getClassLoader(),
            new Class<?>[] {messageInterface},
            (proxy, method, args) -> MessageFormat.format(texts.getProperty(method.getName()), args)));
    }
}
