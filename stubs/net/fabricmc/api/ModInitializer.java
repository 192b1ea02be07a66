package net.fabricmc.api;

/** stand-in for Fabric Loader's ModInitializer: a main entrypoint, started once */
public interface ModInitializer {
    void onInitialize();
}
