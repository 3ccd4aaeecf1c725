// Stand-in for Fabric Loader (not served by any registry): the side a class belongs to.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
