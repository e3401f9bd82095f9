@echo off
rem Runs the app like runOhosApp-Win.bat (same arguments and environment), started waiting for the debugger.
call "%~dp0runOhosApp-Win.bat" -d debug %*
exit /b %ERRORLEVEL%
