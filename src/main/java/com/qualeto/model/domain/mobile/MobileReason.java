package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Why an article was put in a reader list. The subclass tells the reason.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({ @JsonSubTypes.Type(MobileHotItemReason.class), @JsonSubTypes.Type(MobileSimilarUserReason.class) })
public abstract class MobileReason {
}
