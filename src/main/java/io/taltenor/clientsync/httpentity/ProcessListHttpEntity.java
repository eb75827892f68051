/*
 * Wraps a list of process response beans for output either as a bare JSON array or as a HAL
 * document. populateFromProcessList stores the given list, and render returns either the same
 * object or a HalResponse. Each shape has its own Jackson serializer that writes only the parts it
 * needs.
 */
package io.taltenor.clientsync.httpentity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponents;

@Slf4j
@NoArgsConstructor
@Data
public class ProcessListHttpEntity {

	private static final long serialVersionUID = 1L;

	public static ProcessListHttpEntity populateFromProcessList(
			List<ProcessHttpEntity> processes) {
		ProcessListHttpEntity result = new ProcessListHttpEntity();
		// The list is kept by reference, so later changes to it show in the output; a null list is
		// accepted.
		result.setProcesses(processes);
		
		return result;

	}
		
	public ProcessListHttpEntity render(boolean useHal) {
		return (useHal) ? new HalResponse(this) : this;
	}
	
	List<ProcessHttpEntity> processes;
	
	public static class ProcessListSerializer extends StdSerializer<ProcessListHttpEntity>{
		private static final long serialVersionUID = 1L;

		/**
		 * Jackson needs a no-argument constructor to create a serializer from a class reference;
		 * this one passes a null handled type on.
		 */
		public ProcessListSerializer() {
	        this(null);
	    }
	    
	    public ProcessListSerializer(Class<ProcessListHttpEntity> t) {
	        super(t);
	    }

		@Override
		public void serialize(ProcessListHttpEntity value, JsonGenerator jgen,
				SerializerProvider provider) throws IOException {
			// Writes the list alone, so two processes come out as [{...},{...}] with no wrapping
			// object or field name.
			jgen.writeObject(value.getProcesses());

		}
		
	}

	@Data
	public static class HalResponse extends ProcessListHttpEntity{
		private static final long serialVersionUID = 1L;

		@JsonProperty("_links")
		private Map<String, Map<String, String>> links = new HashMap<>();

	    @JsonProperty("_embedded")
	    private Map<String, Object> embedded = new HashMap<>();
	    
		public HalResponse(ProcessListHttpEntity processes) {
			UriComponents uriComponents = ServletUriComponentsBuilder.fromCurrentRequest()
					.build();
			String uriString = uriComponents.toUriString();
			
			// The list goes only into _embedded under processes; the inherited processes field
			// stays null on this object.
			this.getEmbedded().put("processes", processes.getProcesses());
			
			links.put("self", Collections.singletonMap("href", uriString));
			// the parent sync lives at the same path without the "/processes" segment
			links.put("sync", Collections.singletonMap("href", uriString.replace("/processes", "")));
		}
		
		public static class ProcessListHalSerializer extends StdSerializer<ProcessListHttpEntity.HalResponse>{
			private static final long serialVersionUID = 1L;

			public ProcessListHalSerializer() {
		        this(null);
		    }
		    
		    public ProcessListHalSerializer(Class<ProcessListHttpEntity.HalResponse> t) {
		        super(t);
		    }

			@Override
			public void serialize(ProcessListHttpEntity.HalResponse value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				// Field order is fixed: _embedded first, then _links, giving
				// {"_embedded":{"processes":[...]},"_links":{"self":{...},"sync":{...}}}; the
				// inherited processes field is not written.
				jgen.writeStartObject();
				jgen.writeFieldName("_embedded");
				jgen.writeObject(value.getEmbedded());
				jgen.writeFieldName("_links");
				jgen.writeObject(value.getLinks());
				jgen.writeEndObject();

			}
			
		}
		
	}

}
