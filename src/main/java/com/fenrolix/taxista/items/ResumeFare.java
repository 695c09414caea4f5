package com.fenrolix.taxista.items;

/**
 * Body of GET /service/{id}/fare_in_client (ApiFenroLix.getFareResume). No code reads its
 * content yet, so no field is mapped.
 */
public class ResumeFare {
}
