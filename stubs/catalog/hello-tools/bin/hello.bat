@echo off
rem prints the greeting set in conf\hello-tools.properties
findstr /b "greeting=" "%~dp0..\conf\hello-tools.properties"
