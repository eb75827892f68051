/*
 * Holds a list of group entities together with a total count and a beta flag, and supplies Jackson
 * serializers for both output shapes. GroupListSerializer writes either a bare groups array or,
 * when beta is set, an object with count and groups. render(true) builds a HalResponse that puts
 * the groups (plus count when beta) under _embedded and adds self, sync and configurations links
 * from the current request URI. GroupListHalSerializer writes only those two maps.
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
import lombok.val;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Data
@NoArgsConstructor
@Slf4j
public class GroupListHttpEntity {

	private static final long serialVersionUID = 1L;
	
	List<GroupHttpEntity> groups;
	
	long count;
	
	boolean beta;
	
	/**
	 * Stores the given list reference directly, so later changes to that list show in the entity.
	 */
	public static GroupListHttpEntity populateFromGroupList(List<GroupHttpEntity> groups, long count,boolean beta) {
		val result = new GroupListHttpEntity();
		result.setGroups(groups);
		result.setCount(count);
		result.setBeta(beta);
		return result;
	}
	
	public GroupListHttpEntity render(boolean useHal) {
		return (useHal) ? new HalResponse(this) : this;
	}
	
	public static class GroupListSerializer extends StdSerializer<GroupListHttpEntity> {

		private static final long serialVersionUID = 1L;

		/**
		 * Jackson needs a no-argument constructor to create a serializer named in an annotation;
		 * the handled type is then left null.
		 */
		public GroupListSerializer() {
			this(null);
		}

		public GroupListSerializer(final Class<GroupListHttpEntity> t) {
			super(t);
		}

		@Override
		public void serialize(GroupListHttpEntity value, 
				JsonGenerator jgen, SerializerProvider provider) 
			throws IOException {
			
			// Example: with beta, count 3 is written as {"count":3,"groups":[...]}; without beta,
			// only [...] is written and the count is dropped.
			if(value.isBeta()) 
				jgen.writeObject(Map.of("count",value.getCount(),"groups",value.getGroups()));
			else 
				jgen.writeObject(value.getGroups());
		
		}
		
	}
	
	@Data
	public static class HalResponse extends GroupListHttpEntity {
		
		private static final long serialVersionUID = 1L;

		@JsonProperty("_links")
		private Map<String, Map<String, String>> links;
		
		@JsonProperty("_embedded")
		private Map<String, Object> embedded;
		
		/**
		 * super() leaves the inherited groups, count and beta at their defaults; the data is
		 * carried only in embedded and links.
		 */
		public HalResponse(GroupListHttpEntity groups) {
			super();
			links=new HashMap<>();
			embedded=new HashMap<>();
			

			val uriString = ServletUriComponentsBuilder.fromCurrentRequest().build().toUriString();

			if(groups.isBeta()) 
				this.getEmbedded().put("count", groups.getCount());
			
			this.getEmbedded().put("groups", groups.getGroups());

			links.put("self", Collections.singletonMap("href", uriString));
			// Each link is made by text replacement: ".../api/groups" gives ".../api" for sync and
			// ".../api/configurations" for configurations.
			links.put("sync", Collections.singletonMap("href", uriString.replace("/groups", "")));
			links.put("configurations",
					Collections.singletonMap("href", uriString.replace("/groups", "/configurations")));
		}
		
		public static class GroupListHalSerializer extends StdSerializer<GroupListHttpEntity.HalResponse> {

			private static final long serialVersionUID = 1L;

			public GroupListHalSerializer() {
				this(null);
			}

			public GroupListHalSerializer(final Class<GroupListHttpEntity.HalResponse> t) {
				super(t);
			}

			@Override
			public void serialize(GroupListHttpEntity.HalResponse value, 
					JsonGenerator jgen, SerializerProvider provider) 
				throws IOException {
				
				// Produces {"_embedded":{...},"_links":{...}}; the inherited fields, which hold
				// defaults here, are not written.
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
