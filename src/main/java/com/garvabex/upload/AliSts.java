/*
 * Holds the temporary STS credentials that AliOSS.updateOssToken copies into its client's
 * provider.
 */
package com.garvabex.upload;

/**
 * 阿里云 类
 */
public class AliSts {
    String accessKeyId;
    String accessKeySecret;
    String expiration;
    String securityToken;
}
