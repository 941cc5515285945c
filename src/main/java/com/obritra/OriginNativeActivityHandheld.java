package com.obritra;

/**
 * The launcher activity of the handheld build; notifications open it too.
 */
public class OriginNativeActivityHandheld extends OriginNativeActivity
{
}
