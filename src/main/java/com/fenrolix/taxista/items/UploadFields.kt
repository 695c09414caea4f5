package com.fenrolix.taxista.items

import com.google.gson.annotations.SerializedName

/**
 * The signed form fields of an S3 presigned POST, under their S3 names; each is sent back as a
 * form part of the upload.
 */
class UploadFields(
  @SerializedName("key")
  val key: String?,
  @SerializedName("x-amz-storage-class")
  val storageClass: String?,
  @SerializedName("acl")
  val acl: String?,
  @SerializedName("policy")
  val policy: String?,
  @SerializedName("x-amz-credential")
  val credential: String?,
  @SerializedName("x-amz-algorithm")
  val algorithm: String?,
  @SerializedName("x-amz-date")
  val date: String?,
  @SerializedName("x-amz-security-token")
  val securityToken: String?,
  @SerializedName("x-amz-signature")
  val signature: String?
)
