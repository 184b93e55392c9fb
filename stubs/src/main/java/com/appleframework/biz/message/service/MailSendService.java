package com.appleframework.biz.message.service;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;

/**
 * Stand-in for the appleframework templated-mail service: instead of rendering the template, it sends one
 * plain-text mail over SMTP (mail.smtp.host, mail.smtp.port, no login) from mail.from, whose body names the
 * template and lists its values one per line, sorted by key.
 */
public class MailSendService {

	private static final Logger log = LoggerFactory.getLogger(MailSendService.class);

	public void send(String app, String template, String to, Map<String, String> data, String subject) throws AppleException {
		String host = PropertyConfigurer.getString("mail.smtp.host", "localhost");
		Integer port = PropertyConfigurer.getInteger("mail.smtp.port", 25);
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", "false");
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		StringBuilder body = new StringBuilder();
		body.append("app: ").append(app).append('\n');
		body.append("template: ").append(template).append('\n');
		body.append('\n');
		if (data != null) {
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet()) {
				body.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
			}
		}
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(PropertyConfigurer.getString("mail.from", "noreply@localhost")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to == null ? "" : to));
			message.setSubject(subject, "UTF-8");
			message.setText(body.toString(), "UTF-8");
			Transport.send(message);
			log.info("mail [{}/{}] to {} sent over {}:{}", app, template, to, host, port);
		} catch (MessagingException e) {
			log.error("mail [" + app + "/" + template + "] to " + to + " over " + host + ":" + port + " failed", e);
			throw new AppleException("MAIL_ERROR", "邮件发送失败");
		}
	}
}
