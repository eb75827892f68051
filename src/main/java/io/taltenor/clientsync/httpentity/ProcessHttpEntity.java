/*
 * Turns a datasource process record into a response bean whose timestamps are strings, and render
 * picks between that bean and a HAL variant. The HAL variant copies every field from the plain
 * bean and adds a _links map built from the URL of the request being served. Building it therefore
 * needs a servlet request bound to the current thread.
 */
package io.taltenor.clientsync.httpentity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponents;

@Data
@NoArgsConstructor
public class ProcessHttpEntity {

	private UUID id;
	private UUID syncId;
	private UUID identityId;
	private String startDt;
	private String endDt;
	boolean success;

	public static ProcessHttpEntity populateFromProcess(
			io.taltenor.clientsync.datasource.Process process) {
		ProcessHttpEntity result = new ProcessHttpEntity();

		result.setId(process.getId());
		result.setSyncId(process.getSyncId());
		result.setIdentityId(process.getIdentityId());
		// Both timestamps must be non-null, since toString is called on them directly.
		result.setStartDt(process.getStartDt().toString());
		result.setEndDt(process.getEndDt().toString());
		result.setSuccess(process.isSuccess());
		return result;
	}

	public ProcessHttpEntity render(boolean useHal) {
		return (useHal) ? new HalResponse(this) : this;
	}

	@Data
	public static final class HalResponse extends ProcessHttpEntity {
		@JsonProperty("_links")
		private final Map<String, Map<String, String>> links = new HashMap<>();

		public HalResponse(ProcessHttpEntity process) {
			UriComponents uriComponents = ServletUriComponentsBuilder.fromCurrentRequest()
					.build();
			String uriString = uriComponents.toUriString();

			this.setId(process.getId());
			this.setSyncId(process.getSyncId());
			this.setIdentityId(process.getIdentityId());
			this.setStartDt(process.getStartDt());
			this.setEndDt(process.getEndDt());
			this.setSuccess(process.isSuccess());

			// For a request to /syncs/7/processes, self is that URL and sync becomes /syncs/7;
			// replace drops every occurrence of the segment, not only the last one.
			links.put("self", Collections.singletonMap("href", uriString));
			// the parent sync lives at the same path without the "/processes" segment
			links.put("sync", Collections.singletonMap("href", uriString.replace("/processes", "")));
		}
	}

}
