/*
 * An email to compose; the recipient and attachment lists start empty rather than null.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;
import java.util.List;

public class EmailBodyParam {
    public List<String> recipients = new ArrayList<>();
    public String subject;
    public String body;
    public List<String> attachments = new ArrayList<>();
}
