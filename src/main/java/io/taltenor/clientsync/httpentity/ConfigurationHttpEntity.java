/*
 * Turns a stored Configuration into a JSON response entity and turns its sync time text back into
 * a LocalTime. populateFromConfig copies the fields, splits the semicolon-joined group ids into a
 * list, formats the sync time with TIME_FORMAT and works out one minute-based sync interval.
 * render then either returns the entity as it is or copies it into a HalResponse that adds _links
 * built from the current request URI. getSyncTimeAsLocalTime parses syncTime with the same
 * pattern, so the format and the parse match.
 */
package io.taltenor.clientsync.httpentity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.clientsync.datasource.Configuration;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Data
@NoArgsConstructor
@JsonIgnoreProperties
public class ConfigurationHttpEntity {
	
	/**
	 * The bracketed seconds are optional when parsing, so both "09:30" and "09:30:15" are
	 * accepted; a formatted LocalTime has seconds available, so it comes out as "09:30:00".
	 */
	private static final String TIME_FORMAT = "HH:mm[:ss]";
	
	private UUID id;
	
	private List<String> groupIds;
	
	private String nameField;
	
	private String syncTime;
	
	private int syncFrequency;
	
	private int syncFrequencyMinutes;
	
	private String adminEmail;
	
	private boolean emailEndUsers;
		
	boolean enableIntuneComplianceCheck;
	
	private boolean deleteEndpointAutomatically;
	
	private boolean autoSync;

	private boolean reissueExpiredEndpointsAutomatically;
	
	private boolean syncDevices;
	
	public static ConfigurationHttpEntity populateFromConfig(Configuration config) {

		val result = new ConfigurationHttpEntity();
		result.setId(config.getId());
		// A null id string gives an empty list rather than null; "a;b" gives ["a", "b"].
		if(config.getGroupIds()!=null)
			result.setGroupIds(Arrays.stream(config.getGroupIds().split(";")).collect(Collectors.toList()));
		else
			result.setGroupIds(Collections.emptyList());
		result.setNameField(config.getNameField());

		// A null sync time leaves syncTime null, and getSyncTimeAsLocalTime maps that back to
		// null.
		if(config.getSyncTime() != null)
			result.setSyncTime(config.getSyncTime().format(DateTimeFormatter.ofPattern(TIME_FORMAT)));
		// Examples of the branches below: minutes 0 and frequency 0 give 1440; minutes 15 gives 15
		// whatever the frequency; minutes 0 and frequency 2 give 120.
		result.setSyncFrequency(config.getSyncFrequency());
		
		// no frequency set means daily; otherwise minutes win over the hourly frequency
        if(config.getSyncFrequencyMinutes() == 0 && config.getSyncFrequency()==0)
			result.setSyncFrequencyMinutes(24 * 60);
        else if(config.getSyncFrequencyMinutes() > 0)
			result.setSyncFrequencyMinutes(config.getSyncFrequencyMinutes());
        else
			result.setSyncFrequencyMinutes(60 * result.getSyncFrequency());
			
		result.setEmailEndUsers(config.isEmailEndUsers());
		result.setAdminEmail(config.getAdminEmail());
		result.setDeleteEndpointAutomatically(config.isDeleteEndpointAutomatically());
		result.setAutoSync(config.isAutoSync());
		result.setSyncDevices(config.isSyncDevices());
		result.setReissueExpiredEndpointsAutomatically(config.isReissueExpiredEndpointsAutomatically());
		
		return result;
	}
	
	/**
	 * With useHal false the same instance is returned; with it true a new copy that carries links
	 * is returned.
	 */
	public ConfigurationHttpEntity render(boolean useHal) {
		return (useHal) ? new HalResponse(this) : this;
	}
	
	@JsonIgnore
	public LocalTime getSyncTimeAsLocalTime() {
		// A null or blank syncTime gives null instead of a parse error.
		return StringUtils.isNotBlank(this.getSyncTime()) ? LocalTime.from(DateTimeFormatter.ofPattern(TIME_FORMAT).parse(this.getSyncTime()))
				: null;
	}

	/**
	 * equals and hashCode use only links, so two HalResponses with different inherited fields but
	 * the same links are equal.
	 */
	@EqualsAndHashCode(callSuper = false)
	@Data
	public static final class HalResponse extends ConfigurationHttpEntity {
		
		/**
		 * Maps each relation name to a one-entry map {"href": url}.
		 */
		@JsonProperty("_links")
		private final Map<String, Map<String, String>> links = new HashMap<>();
		
		public HalResponse(ConfigurationHttpEntity config) {
			// fromCurrentRequest reads the request bound to the current thread, so this
			// constructor only works while a servlet request is being handled.
			val uriString = ServletUriComponentsBuilder.fromCurrentRequest().build().toUriString();

			this.setId(config.getId());
			this.setGroupIds(config.getGroupIds());
			this.setNameField(config.getNameField());
			this.setSyncTime(config.getSyncTime());
			this.setSyncFrequency(config.getSyncFrequency());
			this.setSyncFrequencyMinutes(config.getSyncFrequencyMinutes());
			this.setEmailEndUsers(config.isEmailEndUsers());
			this.setAdminEmail(config.getAdminEmail());
			this.setDeleteEndpointAutomatically(config.isDeleteEndpointAutomatically());
			this.setAutoSync(config.isAutoSync());
			this.setSyncDevices(config.isSyncDevices());
			this.setReissueExpiredEndpointsAutomatically(config.isReissueExpiredEndpointsAutomatically());

			links.put("self", Collections.singletonMap("href", uriString));
			// The links come from plain text replacement of every occurrence:
			// ".../api/configurations" becomes ".../api" here and ".../api/groups" for the groups
			// link.
			links.put("sync", Collections.singletonMap("href", uriString.replace("/configurations", "")));
			links.put("groups", Collections.singletonMap("href", uriString.replace("/configurations", "/groups")));
		}
		
	}

}
