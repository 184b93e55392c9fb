package com.belvinex.saas.crm.service;

/**
 * Takes a user id, then a media id; the returned string is set by implementations.
 */
public interface VoiceService {

	String addVoice(String userId,String mediaId);
}
