/*
 * Turns a media item fetched through WeixinAPI into a stored voice record: addVoice writes the
 * stream to a local .amr file in the configured voice directory, converts it to .mp3, uploads the
 * mp3 over SFTP and saves a WVoice entity holding both local paths and the resulting URL.
 * Conversion uses the in-process JAVE encoder when os.name contains "windows" and otherwise starts
 * an ffmpeg binary from ffmpeg.work.path. The directory returned by writeFile is joined directly
 * to file names, so voice_path must end with a path separator. Settings are read through
 * PropertyConfigurer on each call, and the class keeps no state besides its injected services.
 */
package com.belvinex.saas.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.WVoice;
import com.belvinex.biz.crm.service.IWvoiceService;
import com.belvinex.biz.crm.util.SFTPFileTool;
import com.belvinex.saas.crm.common.util.WeixinAPI;
import com.belvinex.saas.crm.service.VoiceService;
import com.belvinex.saas.crm.service.WeixinService;
import com.jcraft.jsch.ChannelSftp;

import it.sauronsoftware.jave.AudioAttributes;
import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncoderException;
import it.sauronsoftware.jave.EncodingAttributes;
import it.sauronsoftware.jave.InputFormatException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VoiceServiceImpl implements VoiceService
{
	private static final Logger log = LoggerFactory.getLogger(WeixinService.class);

	/**
	 * Persists the finished WVoice record through addEntity.
	 */
	@Autowired
	private IWvoiceService voiceService; 
	/**
	 * Supplies the raw media stream for a mediaId.
	 */
	@Resource
	private WeixinAPI weixinAPI;
	
	/**
	 * Fetches the media for mediaId, stores it as .amr under voice_path, converts it to .mp3,
	 * uploads the mp3 over SFTP and saves a WVoice record. Returns the new voiceId, or null when
	 * storing or conversion fails, in which case no record is saved.
	 */
	@Override
	public String addVoice(String mediaId, String openId) 
	{
		//开启一个流
		InputStream is = weixinAPI.getInputStream(mediaId);
		//拿到文件名
		String amrName =  UUID.randomUUID().toString().toUpperCase()+".amr";
		// The amr and mp3 names come from separate random UUIDs, so the two files share no name;
		// only the saved WVoice record links them.
		String mp3Name = UUID.randomUUID().toString().toUpperCase()+".mp3";
		//存储文件
		String sourcePath = writeFile(is,amrName);
		// A null directory means the amr copy failed, so conversion is not attempted.
		if(sourcePath == null)
			return null;
		// Used only on the non-Windows branch; with the empty default the command becomes "/ffmpeg
		// ...", which resolves from the filesystem root.
		String workRoot = PropertyConfigurer.getString("ffmpeg.work.path","");
		boolean isMp3 = false;
		if(isWindowSystem())
		{
			// JAVE takes full file paths, built here as directory plus name.
			isMp3 = changeToMp3(sourcePath+amrName,sourcePath+mp3Name);
		}
		else
		{
			// ffmpeg takes the directory and both names separately and joins them into one command
			// line.
			isMp3 = changeToMp3(workRoot,sourcePath,amrName,mp3Name);
		}
		
		if(!isMp3)
			return null;
		
		File mp3File = new File(sourcePath+mp3Name);
		// The returned URL is built from configuration and the mp3 name, not read back from the
		// server.
		String mp3Url = uploadVoice(mp3File,mp3Name);
		
		WVoice wVoice = new WVoice();
		
		wVoice.setAmrName(amrName);
		wVoice.setMp3Url(mp3Url);
		wVoice.setAmrPath(sourcePath+amrName);
		wVoice.setMp3Name(mp3Name);
		wVoice.setMp3Path(sourcePath+mp3Name);
		wVoice.setOpenId(openId);
		// A third independent UUID, upper-cased, becomes the record key that is returned to the
		// caller.
		String voiceId = UUID.randomUUID().toString().toUpperCase();
		wVoice.setVoiceId(voiceId);
		wVoice.setMediaId(mediaId);
		wVoice.setCreateTime(new Date());
		
		// This is reached only after storing and conversion have both succeeded.
		voiceService.addEntity(wVoice);
		log.info("用户信息:"+voiceId+";"+wVoice.getMediaId()+" ;"+wVoice.getMp3Path()+" ;"+wVoice.getAmrPath());
		return voiceId;
	}
	
	/**
	 * Copies the stream byte by byte to sourcePath + fileName, creating the directory if needed.
	 * Exceptions are logged, not thrown, and null is returned then instead of the directory.
	 */
	private String writeFile(InputStream is, String fileName)
	{
		OutputStream os = null;
		String sourcePath = "";
		try 
		{
			int len = -1;
			// voice_path is read on every call, so a changed setting takes effect on the next
			// voice.
			sourcePath = PropertyConfigurer.getString("voice_path","");
			File dir = new File(sourcePath);
			if(!dir.exists())
			{
				// mkdirs also creates any missing parent directories.
				dir.mkdirs();
			}
			
			String path = sourcePath + fileName;
			File file = new File(path);
			// If the name already exists, FileOutputStream below truncates it and overwrites it.
			if(!file.exists())
			{
				file.createNewFile();
			}
			
			os = new FileOutputStream(path);
			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			
			// Bytes are read one at a time; the buffers keep this from costing one system call per
			// byte, and -1 marks the end of the stream.
			while((len = bis.read())!=-1)
			{
				bos.write(len);
			}
			// Closing bis also closes the stream from WeixinAPI. Closing bos flushes the buffered
			// tail, and without it the last bytes would never reach the file.
			bis.close();
			bos.close();
		} catch (FileNotFoundException e)
		{
			// FileNotFoundException has to be caught before IOException because it is a subclass
			// of it.
			log.error(e.getMessage(),e);
			return null;
		} catch (IOException e)
		{
			log.error(e.getMessage(),e);
			return null;
		}catch(Exception e)
		{
			log.error(e.getMessage(),e);
			return null;
		}
		return sourcePath;
	}
	
	/**
	 * Converts with the JAVE Encoder in-process. The path arguments are complete file paths, not a
	 * directory.
	 */
	private Boolean changeToMp3(String sourcePath, String targetPath)
	{
		File source = new File(sourcePath);
		File target = new File(targetPath);
		
		AudioAttributes audio = new AudioAttributes();
		 Encoder encoder = new Encoder(); 
		 // Only the codec and container are set, so bitrate, channels and sampling rate are left
		 // to the encoder's defaults.
		 audio.setCodec("libmp3lame"); 
		 EncodingAttributes attrs = new EncodingAttributes(); 
		 attrs.setFormat("mp3"); 
		 attrs.setAudioAttributes(audio);
		 
		 try
		 {
			 // encode blocks until the output file is written or an exception is thrown.
			 encoder.encode(source, target, attrs);
		 } catch (IllegalArgumentException e) 
		 {
			 log.error(e.getMessage(),e);
			 return false;
		 }catch (InputFormatException e) 
		 {  
			 log.error(e.getMessage(),e);
			 return false;
		 } catch (EncoderException e) 
		 {  
			 log.error(e.getMessage(),e);
			 return false;
		 } 	
		 catch(Exception e)
		 {
			 log.error(e.getMessage(),e);
			 return false;
		 }
		 return true;
	}
	
	 private boolean isWindowSystem() 
	    {  
	        Properties props = System.getProperties();  
	        String osName = props.getProperty("os.name");
	        // For example, "Windows 10" gives true and "Linux" gives false; commons-lang returns
	        // false for a null os.name.
	        return  StringUtils.containsIgnoreCase(osName, "windows");
	    }  
	 
	/**
	 * Runs "<workRoot>/ffmpeg -i <amr> -acodec libmp3lame <mp3>" and returns whether the process
	 * ends with exit code 0. Its messages are read while it runs, so it never waits on a full pipe.
	 */
	private boolean changeToMp3(String workRoot,String sourcePath,String armName,String mp3Name){  
        // Declared outside the try so the finally block can reach it.
        Runtime run = null;  
        try {  
            //获取系统运行时  
            run = Runtime.getRuntime();  
            long start=System.currentTimeMillis();  
  
        	// exec splits this single string on whitespace, so a path or name containing a space
        	// would become separate arguments.
        	Process p = run.exec(workRoot + "/ffmpeg -i "+sourcePath+armName+" -acodec libmp3lame "+sourcePath+mp3Name);
              
            // ffmpeg writes its progress and diagnostics to stderr, which is read line by line
            // into the log.
            BufferedReader br = new BufferedReader(new InputStreamReader(  
                    p.getErrorStream()));  
            String errorMsg = "";  
            // 读取命令信息  
            while ((errorMsg = br.readLine()) != null) {  
                log.info(errorMsg);  
            }  
            // waitFor is called only after stderr reaches end of stream, which happens when the
            // process closes it.
            int exitCode = p.waitFor();
            // 关闭流  
            p.getOutputStream().close();  
            p.getInputStream().close();  
            p.getErrorStream().close();  
            long end=System.currentTimeMillis();  
            // For example, a 1500 ms run with exit code 0 logs "<path> convert success,
            // costs:1500ms".
            log.info(sourcePath + " convert " + (exitCode == 0 ? "success" : "failed") + ", costs:" + (end-start)  
            + "ms");  
              
            return exitCode == 0;  
        } catch (Exception e) {  
            e.printStackTrace();  
            return false;  
        } finally {  
            run.freeMemory();  
        }  
    } 
	
	/**
	 * 上传语音文件到资源服务器并返回url
	 * @param voiceName 
	 * @return
	 */
	private String uploadVoice(File file,String voiceName) 
	{
		String server = PropertyConfigurer.getString("html.resource.server","");
		// The default "" makes Integer.valueOf throw NumberFormatException, so html.resource.port
		// must be configured.
		int port = Integer.valueOf(PropertyConfigurer.getString("html.resource.port",""));
		String username = PropertyConfigurer.getString("html.resource.username","");
		String pwd = PropertyConfigurer.getString("html.resource.userpwd","");
		String savePath = PropertyConfigurer.getString("html.resource.save.path","");
		// Plain concatenation of base URL, database save path and file name, with no separators
		// added, so the configured parts must carry their own slashes.
		String returnUrl = PropertyConfigurer.getString("html.resource.url","")+PropertyConfigurer.getString("html.resource.db.save.path","")+voiceName;
		ChannelSftp sftp = null;
		try
		{
			// If connecting throws, the error is logged and sftp stays null, and it is still
			// passed to upload.
			sftp = SFTPFileTool.connect(server,port,username,pwd);
		} catch (ServiceException e)
		{
			e.printStackTrace();
			log.error(e.getMessage(),e);
		}
		// Copies the local mp3 into savePath on the remote server.
		SFTPFileTool.upload(savePath, file, sftp);
		return returnUrl;
	}

}
