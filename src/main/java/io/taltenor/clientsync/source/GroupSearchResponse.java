/*
 * Immutable group search result made of a list of groups and a count.
 */
package io.taltenor.clientsync.source;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

@Builder
@Value
@NoArgsConstructor
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"groups", "count"}))
public class GroupSearchResponse {
    // Both defaults apply to builder output: an unset builder yields an empty immutable list and a
    // count of zero.
    @Builder.Default
    List<ClientGroup> groups = List.of();

    @Builder.Default
    long count = 0;
}
