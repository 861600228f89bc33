package com.elrivex.simplecache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

public class SimpleCache {
	
	// Default cache path relative to the working directory
	private String cache_path = "cache/";
	// Default file extension of cached files
	private String cache_extension = ".cache";
	// Default number of days that a cached file stays good
	private int cache_time = 1;
	
	public SimpleCache() {
	}
	
	// Sets the cache path and creates that folder
	public SimpleCache(String path) {
		this.cache_path = path;
		new File(path).mkdirs();
	}
	
	// Getter method for cache path
	public String get_cache_path() {
		return this.cache_path;
	}
	
	// Getter method for cache extension
	public String get_cache_extension() {
		return this.cache_extension;
	}
	
	// Setter method for cache path
	public void set_cache_path(String path) {
		this.cache_path = path;
	}
	
	// Setter method for cache extension
	public void set_cache_extension(String ext) {
		this.cache_extension = ext;
	}
	
	// Setter method for cache time in days
	public void set_cache_time(int days) {
		this.cache_time = days;
	}
	
	// This method will attempt to find the cached data for the provided label. 
	// If not cached, the URL will be requested, cached, and then returned for use
	// Returns the data matching the provided label
	public String get_data(String label, String url) throws MalformedURLException, IOException {
		String data = null;
		
		// continue to retrieve the cached data if it exists
		if (get_cache(label) != null) {
			// The file is read a second time here, so a file deleted between the two reads yields
			// null.
			data = get_cache(label);
			return data;
		}
		
		// retrieve data from the provided url
		data = grab_url(url);
		
		// cache the retrieved data
		set_cache(label, data);
		
		return data;
	}
	
	// This method writes new data into the cache file
	public void set_cache(String label, String data) {
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(this.cache_path + safe_filename(label) + this.cache_extension), "utf-8"))) {
			writer.write(data);
		} catch (IOException ex) {
			// Report, and leave no partial file to be served later
			System.out.println(ex.getMessage());
			new File(this.cache_path + safe_filename(label) + this.cache_extension).delete();
		}
	}
	
	// This method retrieves a cached file's data and returns it
	public String get_cache(String label) {
		if (is_cached(label)) {
			String filename = this.cache_path + safe_filename(label) + this.cache_extension;
			
			try (Scanner scanner = new Scanner(new File(filename))) {
				// "\\Z" reads up to the end of input, so the whole file comes back as one string;
				// an empty file comes back as an empty string.
				return scanner.useDelimiter("\\Z").hasNext() ? scanner.next() : "";
			} catch(FileNotFoundException e) {
				return null;
			}
		}
		
		return null;
	}
	
	// This method checks if a cached file exists and is younger than the cache time
	public boolean is_cached(String label) {
		String filename = this.cache_path + safe_filename(label) + this.cache_extension;
		File file = new File(filename);
		if (file.exists() && System.currentTimeMillis() - file.lastModified() < this.cache_time * 86400000L) {
			return true;
		} else {
			return false;
		}
	}
	
	// This method attempts to grab data from a URL and return it
	public String grab_url(String url) throws MalformedURLException, IOException {
		URLConnection con = new URL(url).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		try (InputStream in = con.getInputStream()) {
			return IOUtils.toString(in);
		}
	}
	
	// This method attempts to grab data from a URL and return it
	public String grab_url(String url, int timeout, String userAgent) throws MalformedURLException, IOException {
		URLConnection con = new URL(url).openConnection();
		con.setRequestProperty("User-Agent", userAgent);
		// The timeout is in milliseconds and covers connecting and each read; 0 means wait without limit.
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		try (InputStream in = con.getInputStream()) {
			return IOUtils.toString(in);
		}
	}
	
	// Strips every character that is not a letter, digit, dot, underscore or hyphen
	private String safe_filename(String filename) {
		// Labels that differ only in removed characters share one file, e.g. "a/b" and "ab" both
		// map to "ab", and a label of only removed characters maps to the bare extension.
		return filename.replaceAll("(?i)[^0-9a-z\\.\\_\\-]", "");
	}
}
