/*
 * Declares the module's texts as methods; MESSAGES answers each call by formatting the text stored
 * under the method's name in messages.properties, so a method's arguments fill that text's
 * placeholders in order.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime;

import com.e1c.g5i18n.G5Messages;

/**
 * The module's messages. The texts are in messages.properties beside this interface.
 */
public interface IMessageList {

    IMessageList MESSAGES = G5Messages.create(IMessageList.class);

    String path_in_archive_should_be_a_folder();

    String archiving_error(String archive, String source);

    String zip_writing_error();

    String no_empty_path_in_archive();

    String entry_not_found(String path);

    String zip_reading_error();

    String extraction_error(String archive, String destination);

    String error_comment_setting();

    String encryption_method_is_set_but_password_isnot_set();

    String entry_reading_error_compression_method_not_supported();

    String zipFile();
}
