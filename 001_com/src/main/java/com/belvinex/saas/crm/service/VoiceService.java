package com.belvinex.saas.crm.service;

/**
 * Takes a media id, then an open id; the returned string is set by implementations.
 */
public interface VoiceService {

	String addVoice(String mediaId,String openId);
}
