/*
 * Describes one remote server by id, type, display name and base endpoint, plus the relative paths
 * of five device services. The four-argument constructor keeps the built-in default paths, while
 * the nine-argument constructor replaces all five. getService joins the endpoint and any given
 * path with a slash to form a full URL.
 */
package br.com.brabedor.a25b.controller;

public class RemoteServer {
    private static final String DEFAULT_DEVICE_ACTIVATE_SERVICE = "activation";
    private static final String DEFAULT_DEVICE_LOGIN_SERVICE    = "login/device";
    private static final String DEFAULT_DEVICE_PROGRAMS_SERVICE = "programs/device";
    private static final String DEFAULT_DEVICE_REGISTER_SERVICE = "register/device";
    private static final String DEFAULT_DEVICE_TELEMETRY_SERVICE = "telemetry/device";

    private final Integer id;
    private final String name;
    private final Integer type;
    private final String endpoint;

    /**
     * Non-final only so the full constructor can overwrite these defaults; no method changes them
     * after construction.
     */
    private String deviceActivationService = DEFAULT_DEVICE_ACTIVATE_SERVICE;
    private String deviceProgramsService   = DEFAULT_DEVICE_PROGRAMS_SERVICE;
    private String deviceLoginService      = DEFAULT_DEVICE_LOGIN_SERVICE;
    private String deviceRegisterService   = DEFAULT_DEVICE_REGISTER_SERVICE;
    private String deviceTelemetryService  = DEFAULT_DEVICE_TELEMETRY_SERVICE;

    public RemoteServer(Integer id, Integer type, String name, String endpoint) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.endpoint = endpoint;
    }

    /**
     * Arguments replace the defaults in the order activation, programs, login, register,
     * telemetry, which differs from the order of the field declarations, so keep them aligned when
     * calling.
     */
    public RemoteServer(Integer id, Integer type, String name, String endpoint, String activation, String programsDevice, String loginDevice, String registerDevice, String telemetryDevice) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.endpoint = endpoint;

        this.deviceActivationService = activation;
        this.deviceProgramsService   = programsDevice;
        this.deviceLoginService      = loginDevice;
        this.deviceRegisterService   = registerDevice;
        this.deviceTelemetryService  = telemetryDevice;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Integer getId() {
        return id;
    }

    public String getDeviceActivationService() {
        return deviceActivationService;
    }

    public String getDeviceProgramsService() {
        return deviceProgramsService;
    }

    public String getDeviceLoginService() {
        return deviceLoginService;
    }

    public String getDeviceRegisterService() {
        return deviceRegisterService;
    }

    public String getDeviceTelemetryService() {
        return deviceTelemetryService;
    }

    public String getService(final String serviceName) {
        return String.format("%s/%s", endpoint, serviceName);
    }
}
