/*
 * Lets static code resolve localized messages. Spring creates this component, and its constructor
 * stores the injected MessageSource in a static field, so getMessage works only after that has
 * happened.
 */
package com.fenvitor.infra.utils;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * 静态读取消息资源（messages.properties），找不到的键原样返回
 */
@Component
public class MessageSourceUtils {

    private static MessageSource messageSource;

    public MessageSourceUtils(MessageSource messageSource) {
        MessageSourceUtils.messageSource = messageSource;
    }

    public static String getMessage(String code, Object... args) {
        // The locale comes from the current thread's LocaleContextHolder.
        return messageSource.getMessage(code, args, code, LocaleContextHolder.getLocale());
    }
}
