package com.fenrolix.taxista.alerts.create.model;

/**
 * Body of POST alert, POST /alert/photo and POST /service/{id}/photo. Callers only check that the
 * call succeeded, so no field is mapped.
 */
public class AlertResponse {
}
