/*
 * Holds a list of sync response beans and renders it either as a bare JSON array or as a HAL
 * document. The HAL form puts the list under _embedded.syncs and adds only a self link taken from
 * the current request URL, so building it needs a servlet request bound to the thread. Each form
 * has its own Jackson serializer.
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
public class SyncListHttpEntity {

	List<SyncHttpEntity> syncs;
	
	public static class SyncListSerializer extends StdSerializer<SyncListHttpEntity>{
		private static final long serialVersionUID = 1L;

		public SyncListSerializer() {
	        this(null);
	    }
	    
	    public SyncListSerializer(Class<SyncListHttpEntity> t) {
	        super(t);
	    }

		@Override
		public void serialize(SyncListHttpEntity value, JsonGenerator jgen,
				SerializerProvider provider) throws IOException {
			// Emits just the array of syncs, or JSON null when no list was set.
			jgen.writeObject(value.getSyncs());

		}
		
	}
	
	public static SyncListHttpEntity populateFromSyncList(
			List<SyncHttpEntity> syncList) {
		SyncListHttpEntity result = new SyncListHttpEntity();
		// The caller's list is stored as is, without copying.
		result.setSyncs(syncList);

		return result;

	}
		
	public SyncListHttpEntity render(boolean useHal) {
		return (useHal) ? new HalResponse(this) : this;
	}

	@Data
	public static class HalResponse extends SyncListHttpEntity {
		@JsonProperty("_links")
		private Map<String, Map<String, String>> links = new HashMap<>();

		@JsonProperty("_embedded")
		private Map<String, Object> embedded = new HashMap<>();
		

		public HalResponse(SyncListHttpEntity syncs) {
			UriComponents uriComponents = ServletUriComponentsBuilder
					.fromCurrentRequest().build();
			String uriString = uriComponents.toUriString();

			// Only the embedded map gets the list; the inherited syncs field is left null here.
			this.getEmbedded().put("syncs", syncs.getSyncs());

			// Unlike the process list, no parent link is added, so _links holds self alone.
			links.put("self", Collections.singletonMap("href", uriString));
		}
		
		public static class SyncListHalSerializer extends StdSerializer<SyncListHttpEntity.HalResponse>{
			private static final long serialVersionUID = 1L;

			public SyncListHalSerializer() {
		        this(null);
		    }
		    
		    public SyncListHalSerializer(Class<SyncListHttpEntity.HalResponse> t) {
		        super(t);
		    }

			@Override
			public void serialize(SyncListHttpEntity.HalResponse value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				// The object is written by hand so only _embedded and _links appear, in that
				// order, and the inherited syncs field is left out.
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
