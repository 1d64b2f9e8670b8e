// Stand-in for Fabric Loader's pre-launch entrypoint type: only the member the mod implements.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {

    void onPreLaunch();
}
