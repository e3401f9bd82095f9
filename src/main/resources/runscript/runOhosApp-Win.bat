@echo off
rem Runs a KMP app on a HarmonyOS device: KMP Gradle publish task -> hvigor HAP build -> hdc install -> aa start
rem (with -d debug the app starts waiting for the debugger). Run from the KMP project root; exit code 0 only on success.
rem Usage: runOhosApp-Win.bat -b bundle -a ability [-d debug] [-m release] [-p ohosPath] <platform> <deviceId>
rem Environment: SDK_HOME (DevEco Studio path, DEVECO_PATH when unset), BUNDLE_NAME, ABILITY_NAME, OHOS_KMP_RUN_GRADLE_TASK
rem (else :OHOS_KMP_RUN_GRADLE_MODULE:OHOS_KMP_RUN_PUBLISH_TASK), OHOS_KMP_RUN_ENTRY_MODULE.
setlocal
set "BUNDLE=%BUNDLE_NAME%"
set "ABILITY=%ABILITY_NAME%"
if "%ABILITY%"=="" set "ABILITY=EntryAbility"
set "WAIT_DEBUGGER="
set "MODE=debug"
set "OHOS_PATH="
set "PLATFORM="
set "DEVICE="

:args
if "%~1"=="" goto parsed
if "%~1"=="-b" (
  set "BUNDLE=%~2"
  shift & shift & goto args
)
if "%~1"=="-a" (
  set "ABILITY=%~2"
  shift & shift & goto args
)
if "%~1"=="-d" (
  if /i "%~2"=="debug" set "WAIT_DEBUGGER=-D"
  shift & shift & goto args
)
if "%~1"=="-m" (
  set "MODE=%~2"
  shift & shift & goto args
)
if "%~1"=="-p" (
  set "OHOS_PATH=%~2"
  shift & shift & goto args
)
if "%PLATFORM%"=="" (set "PLATFORM=%~1") else (set "DEVICE=%~1")
shift
goto args

:parsed
if "%DEVICE%"=="" (
  echo usage: %~nx0 -b bundle -a ability [-d debug] [-m release] [-p ohosPath] ^<platform^> ^<deviceId^> 1>&2
  exit /b 2
)
if "%BUNDLE%"=="" (
  echo [Harmony-Debug-Pipeline] FAILED: no bundle name, -b or BUNDLE_NAME
  exit /b 1
)
set "DEVECO=%SDK_HOME%"
if "%DEVECO%"=="" set "DEVECO=%DEVECO_PATH%"
if "%DEVECO%"=="" (
  echo [Harmony-Debug-Pipeline] FAILED: SDK_HOME is not set, DevEco Studio path
  exit /b 1
)
if "%OHOS_PATH%"=="" if exist local.properties (
  for /f "usebackq tokens=1,* delims==" %%A in ("local.properties") do if "%%A"=="local.ohos.path" set "OHOS_PATH=%%B"
)
if "%OHOS_PATH%"=="" set "OHOS_PATH=harmonyApp"
set "TASK=%OHOS_KMP_RUN_GRADLE_TASK%"
if "%OHOS_KMP_RUN_GRADLE_MODULE%"=="" set "OHOS_KMP_RUN_GRADLE_MODULE=composeApp"
if "%OHOS_KMP_RUN_PUBLISH_TASK%"=="" set "OHOS_KMP_RUN_PUBLISH_TASK=publishDebugBinariesToHarmonyApp"
if "%TASK%"=="" set "TASK=:%OHOS_KMP_RUN_GRADLE_MODULE%:%OHOS_KMP_RUN_PUBLISH_TASK%"
set "ENTRY=%OHOS_KMP_RUN_ENTRY_MODULE%"
if "%ENTRY%"=="" set "ENTRY=entry"
set "NODE=%DEVECO%\tools\node\node.exe"
set "HVIGOR=%DEVECO%\tools\hvigor\bin\hvigorw.js"
set "HDC=%DEVECO%\sdk\default\openharmony\toolchains\hdc.exe"
set "DEVECO_SDK_HOME=%DEVECO%\sdk"
set "OUT=%TEMP%\runOhosApp-%RANDOM%.txt"

echo [Harmony-Debug-Pipeline] 1/4 KMP Gradle publish: gradlew %TASK% - %PLATFORM%, %MODE%
if not exist gradlew.bat (
  echo [Harmony-Debug-Pipeline] FAILED: no gradlew.bat in %CD%
  exit /b 1
)
call gradlew.bat %TASK%
if errorlevel 1 (
  echo [Harmony-Debug-Pipeline] FAILED: Gradle task %TASK%
  exit /b 1
)

echo [Harmony-Debug-Pipeline] 2/4 HAP build: hvigor assembleHap, module %ENTRY%, %MODE%, in %OHOS_PATH%
pushd "%OHOS_PATH%" || (
  echo [Harmony-Debug-Pipeline] FAILED: no folder %OHOS_PATH%
  exit /b 1
)
"%NODE%" "%HVIGOR%" --mode module -p module=%ENTRY%@default -p product=default -p buildMode=%MODE% --no-daemon assembleHap
if errorlevel 1 (
  popd
  echo [Harmony-Debug-Pipeline] FAILED: HAP build in %OHOS_PATH%
  exit /b 1
)
popd
set "HAP="
set "HAP_DIR=%OHOS_PATH%\%ENTRY%\build\default\outputs\default"
for /f "delims=" %%F in ('dir /b /o-d "%HAP_DIR%\*.hap" 2^>nul') do if not defined HAP set "HAP=%HAP_DIR%\%%F"
if "%HAP%"=="" (
  echo [Harmony-Debug-Pipeline] FAILED: no .hap in %HAP_DIR%
  exit /b 1
)

echo [Harmony-Debug-Pipeline] 3/4 install %HAP% on %DEVICE%
"%HDC%" -t %DEVICE% install -r "%HAP%" > "%OUT%" 2>&1
type "%OUT%"
findstr /c:"install bundle successfully" "%OUT%" >nul || (
  del "%OUT%"
  echo [Harmony-Debug-Pipeline] FAILED: install on %DEVICE%
  exit /b 1
)

echo [Harmony-Debug-Pipeline] 4/4 start %BUNDLE%/%ABILITY% on %DEVICE% %WAIT_DEBUGGER%
"%HDC%" -t %DEVICE% shell aa force-stop %BUNDLE% >nul 2>&1
"%HDC%" -t %DEVICE% shell aa start -a %ABILITY% -b %BUNDLE% %WAIT_DEBUGGER% > "%OUT%" 2>&1
type "%OUT%"
findstr /c:"start ability successfully" "%OUT%" >nul || (
  del "%OUT%"
  echo [Harmony-Debug-Pipeline] FAILED: aa start on %DEVICE%
  exit /b 1
)
del "%OUT%"
echo [Harmony-Debug-Pipeline] done: %BUNDLE% started on %DEVICE%
exit /b 0
